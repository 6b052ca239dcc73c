/*
 * Thin wrappers over android.util.Log, plus tag helpers that prefix NorneRa; the persisted
 * variants also pass the message text, without the throwable, to FileLogger.insert.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.SdkCore;

public final class LogHelper
{

    private LogHelper()
    {
        // Helper class
    }

    /**
     * Base tag used by DevLogger and by prefixTag.
     */
    public static final String TAG = "NorneRa";

    public static String prefixTag( String tag )
    {
        // For example, prefixTag("Foo") returns "NorneRa:Foo".
        return TAG + ':' + tag;
    }

    /**
     * Uses the simple class name, so tagFor(FileLogger.class) gives "NorneRa:FileLogger".
     */
    public static String tagFor( Class<?> clazz )
    {
        return prefixTag( clazz.getSimpleName() );
    }

    public static void errorPersisted( Context context, String tag, String message, Throwable e )
    {
        Log.e( tag, message, e );
        FileLogger.insert( context, message );
    }

    public static void errorWithThrowable( String tag, String message, Throwable throwable )
    {
        Log.e( tag, message, throwable );
    }

    public static void error( String tag, String message )
    {
        Log.e( tag, message );
    }

    public static void warningWithException( String tag, String message, Exception e )
    {
        Log.w( tag, message, e );
    }

    public static void warning( String tag, String message )
    {
        Log.w( tag, message );
    }

    public static void info( String tag, String message )
    {
        Log.i( tag, message );
    }

    public static void debug( String tag, String message )
    {
        Log.d( tag, message );
    }

    public static void warnPersisted( Context context, String tag, String message )
    {
        Log.w( tag, message );
        FileLogger.insert( context, message );
    }

    /**
     * throwable must be non-null; a throwable without a message yields text ending in ". Error:
     * null".
     */
    public static void warnPersistedWithThrowable( Context context, String tag, String message, Throwable throwable )
    {
        Log.w( tag, message, throwable );
        FileLogger.insert( context, message + ". Error: " + throwable.getMessage() );
    }

    public static void infoPersisted( Context context, String tag, String message )
    {
        Log.i( tag, message );
        FileLogger.insert( context, message );
    }

    public static void debugPersisted( Context context, String tag, String message )
    {
        Log.d( tag, message );
        FileLogger.insert( context, message );
    }

    /**
     * Called by ErrorReporterImpl before it schedules a report. It reads the SdkCore.context field
     * directly: when the field is set, the throwable's message is appended to the text and the
     * result goes through errorPersisted; otherwise only Log receives it, with a fixed message.
     */
    static void reportCriticalError( String criticalTag, Throwable criticalException )
    {
        if( SdkCore.context != null )
        {
            errorPersisted( SdkCore.getContext(), criticalTag, "NorneRa critical error: " + criticalException.getMessage(), criticalException );
        }
        else
        {
            errorWithThrowable( criticalTag, "NorneRa critical error", criticalException );
        }
    }
}
