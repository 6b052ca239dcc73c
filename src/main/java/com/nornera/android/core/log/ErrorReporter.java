/*
 * Contract for reporting a tagged throwable together with the module it came from, with start and
 * stop controlling the reporter.
 */
package com.nornera.android.core.log;

import com.nornera.android.core.Module;

public interface ErrorReporter
{
    void start();

    void reportError( String tag, Throwable error, Module component );

    void reportErrorWithUpload( String tag, Throwable error, Module component, boolean upload );

    void stop();
}
