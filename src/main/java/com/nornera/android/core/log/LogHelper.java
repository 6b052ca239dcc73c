package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.SdkCore;

/**
 * Thin wrappers over android.util.Log. The *Persisted variants also call FileLogger.insert, which
 * stores nothing.
 */
public final class LogHelper
{

    private LogHelper()
    {
        // Helper class
    }

    public static final String TAG = "NorneRa";

    public static String prefixTag( String tag )
    {
        // For example, prefixTag("Foo") returns "NorneRa:Foo".
        return TAG + ':' + tag;
    }

    public static String tagFor( Class<?> clazz )
    {
        return prefixTag( clazz.getSimpleName() );
    }

    public static void errorPersisted( Context context, String tag, String message, Throwable e )
    {
        Log.e( tag, message, e );
        FileLogger.insert( context, message );
    }

    public static void errorWithThrowable( String TAG, String message, Throwable throwable )
    {
        Log.e( TAG, message, throwable );
    }

    public static void error( String TAG, String message )
    {
        Log.e( TAG, message );
    }

    public static void warningWithException( String TAG, String message, Exception e )
    {
        Log.w( TAG, message, e );
    }

    public static void warning( String TAG, String message )
    {
        Log.w( TAG, message );
    }

    public static void info( String TAG, String message )
    {
        Log.i( TAG, message );
    }

    public static void debug( String TAG, String message )
    {
        Log.d( TAG, message );
    }

    public static void warnPersisted( Context context, String TAG, String message )
    {
        Log.w( TAG, message );
        FileLogger.insert( context, message );
    }

    /**
     * throwable must not be null. Only its message, not its stack trace, goes into the persisted
     * text.
     */
    public static void warnPersistedWithThrowable( Context context, String TAG, String message, Throwable throwable )
    {
        Log.w( TAG, message, throwable );
        FileLogger.insert( context, message + ". Error: " + throwable.getMessage() );
    }

    public static void infoPersisted( Context context, String TAG, String message )
    {
        Log.i( TAG, message );
        FileLogger.insert( context, message );
    }

    public static void debugPersisted( Context context, String TAG, String message )
    {
        Log.d( TAG, message );
        FileLogger.insert( context, message );
    }

    /**
     * With a context, the error goes through errorPersisted and its message is added to the text.
     * Without one, only logcat receives it.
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
