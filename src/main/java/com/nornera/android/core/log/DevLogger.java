/*
 * Debug-only logging shortcuts under the shared NorneRa tag: each method writes to Android's Log
 * only while Sdk.isDebug() is true and otherwise does nothing.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Sdk;
import com.nornera.android.core.private_.SdkException;

public final class DevLogger
{

    private DevLogger()
    {
    }

    public static void d( String logMessage )
    {
        if( Sdk.isDebug() )
        {
            Log.d( LogHelper.TAG, logMessage );
        }
    }

    /**
     * Unlike the other methods, this one goes through LogHelper.infoPersisted, which also passes
     * the message to FileLogger.insert.
     */
    public static void i( Context context, String logMessage )
    {
        if( Sdk.isDebug() )
        {
            LogHelper.infoPersisted( context, LogHelper.TAG, logMessage );
        }
    }

    public static void i( String logMessage )
    {
        if( Sdk.isDebug() )
        {
            Log.i( LogHelper.TAG, logMessage );
        }
    }

    public static void w( String logMessage )
    {
        if( Sdk.isDebug() )
        {
            Log.w( LogHelper.TAG, logMessage );
        }
    }

    /**
     * The throwable is turned into text by SdkException.getErrorMessage and appended after ". ",
     * so no stack trace reaches Log.
     */
    public static void w( String logMessage, Throwable e )
    {
        if( Sdk.isDebug() )
        {
            Log.w( LogHelper.TAG, logMessage + ". " + SdkException.getErrorMessage( e ) );
        }
    }

    public static void e( String logMessage )
    {
        if( Sdk.isDebug() )
        {
            Log.e( LogHelper.TAG, logMessage );
        }
    }

}
