/*
 * Turns SDK errors into events and sends them through an EventUploader, which the constructor
 * wires to a DatabaseHelper, a RequestDispatcher, an EventBuffer and a serializer config. start()
 * schedules a TimedTask that, once the ERROR_UPLOAD module is available, enables the uploader and
 * deletes the NorneRaCriticalError database; stop() disables the uploader and stops the task. Each
 * report is logged at once and then passes through two chained background tasks: the first checks
 * the module and environment, and the second builds a field map and sends an ErrorEvent. Failures
 * at either stage reach only the optional ResultCallback. Custom fields added at any time are
 * merged into every later report.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.nornera.android.core.Module;
import com.nornera.android.core.Sdk;
import com.nornera.android.core.SdkCore;
import com.nornera.android.core.private_.ErrorEvent;
import com.nornera.android.core.private_.EventBuffer;
import com.nornera.android.core.private_.ErrorCallback;
import com.nornera.android.core.private_.EventSerializerConfig;
import com.nornera.android.core.private_.Clock;
import com.nornera.android.core.private_.DatabaseHelper;
import com.nornera.android.core.private_.EventUploader;
import com.nornera.android.core.private_.FeatureFlags;
import com.nornera.android.core.private_.RequestDispatcher;
import com.nornera.android.core.private_.ResultCallback;
import com.nornera.android.core.private_.SdkConfig;
import com.nornera.android.core.private_.SdkException;
import com.nornera.android.core.private_.Schedulers;
import com.nornera.android.core.private_.Serializer;
import com.nornera.android.core.private_.Shared;
import com.nornera.android.core.private_.Task;
import com.nornera.android.core.private_.TaskScheduler;
import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.TimedTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ErrorReporterImpl implements ErrorReporter, Thread.UncaughtExceptionHandler
{

    /**
     * Resolves to "NorneRa:ErrorReporterImpl" through LogHelper.tagFor and is used to name the
     * timed task.
     */
    private static final String TAG = LogHelper.tagFor( ErrorReporterImpl.class );
    /**
     * The trailing Z is a quoted literal, not a zone pattern, so the output is UTC only because of
     * the zone set in the static block below. The formatter is static and SimpleDateFormat keeps
     * mutable state, which is why buildErrorMap formats while holding a lock on it.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH );

    static
    {
        // Dates are reported in UTC
        dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    }

    /**
     * Because this field is static, one Serializer backs the event serializer config of every
     * instance in the process.
     */
    @Shared
    private static final Serializer sharedSerializer = new Serializer();

    /**
     * Null until the first start(). stop() relies on that null to do nothing before start, and
     * start() stops any earlier task before replacing it.
     */
    @VisibleForTesting
    public TimedTask timedTask;
    /**
     * Gives the timestamp for each report and is dereferenced on every report, so the builder must
     * set it.
     */
    private Clock clock;
    /**
     * Extra fields copied into every report; addCustomField and buildErrorMap lock on the map
     * itself.
     */
    private final Map<String, Serializable> customFields;
    /**
     * Dereferenced by addDeviceInfo on every report, so the builder must supply it.
     */
    private FeatureFlags featureFlags;
    @VisibleForTesting
    public EventUploader eventUploader;

    /**
     * Dereferences the builder's context and config, so both must be set. SdkCore.init runs first
     * so that the later SdkCore.getContext() calls made from background tasks find a context.
     */
    public ErrorReporterImpl( Builder builder )
    {
        SdkCore.init( builder.context );
        this.clock = builder.clock;

        customFields = new HashMap<>();
        this.featureFlags = builder.featureFlags;

        // The last argument makes this object the helper's failure handler; the database name and
        // version come from SdkConfig.
        DatabaseHelper helper = new DatabaseHelper(
                builder.context,
                builder.config.getDatabaseName(),
                null,
                builder.config.getDatabaseVersion(),
                this );

        // The request timeout and retry count come straight from SdkConfig.
        RequestDispatcher requestDispatcher = new RequestDispatcher.Builder()
                .setDatabaseHelper( helper )
                .setTimeout( builder.config.getRequestTimeout() )
                .setRetries( builder.config.getRetryCount() )
                .build();

        EventSerializerConfig eventSerializerConfig =
                new EventSerializerConfig.Builder()
                        .setContext( builder.context )
                        .setSerializer( sharedSerializer )
                        .setConfig( builder.config.getEventSerializerConfig() )
                        .build();

        EventBuffer eventBuffer = new EventBuffer();

        // Only this uploader holds the pieces built above, and this object is passed to it as the
        // callback.
        eventUploader = new EventUploader.Builder()
                .setContext( builder.context )
                .setConfig( builder.config )
                .setRequestDispatcher( requestDispatcher )
                .setBuffer( eventBuffer )
                .setSerializerConfig( eventSerializerConfig )
                .setCallback( this )
                .build();
    }

    /**
     * Synchronized so that two concurrent calls cannot each leave a task running. Any exception
     * raised while stopping the old task or starting the new one is swallowed, so start() never
     * throws.
     */
    @Override
    public synchronized void start()
    {
        try
        {
            if ( timedTask != null )
            {
                timedTask.stop();
            }

            timedTask = new TimedTask()
            {
                @Override
                protected void execute()
                {
                    try
                    {
                        // While the module is unavailable, this run leaves both the uploader's
                        // state and the database file untouched.
                        if( ! Sdk.Modules.ERROR_UPLOAD.isAvailable() )
                        {
                            return;
                        }

                        // Errors in enabling or deleting are swallowed here and onError is empty,
                        // so a failed run leaves no trace.
                        eventUploader.setEnabled( true );
                        deleteCriticalErrorDatabase();
                    }
                    catch( Throwable e )
                    { }
                }

                @Override
                protected void onError( Throwable e )
                { }
            };

            timedTask.start( TAG );

        }
        catch( Throwable e )
        { }
    }

    /**
     * Removes the database named NorneRaCriticalError from the app's database directory; the
     * existence check skips deleteDatabase when the file is absent.
     */
    @VisibleForTesting
    void deleteCriticalErrorDatabase()
    {
        File dbFile = SdkCore.getContext().getDatabasePath( "NorneRaCriticalError" );
        if ( dbFile.exists() )
        {
            SdkCore.getContext().deleteDatabase( "NorneRaCriticalError" );
        }
    }

    /**
     * Stores and uploads with no callback, so any later failure is dropped after the first log
     * line.
     */
    @Override
    public void reportError( final String tag, final Throwable error, final Module component )
    {
        reportErrorInternal( tag, error, component, true, true, null );
    }

    /**
     * Storage is still forced on; upload only decides whether component.prepare() runs before the
     * event is built.
     */
    @Override
    public void reportErrorWithUpload( final String tag, final Throwable error, final Module component, final boolean upload )
    {
        reportErrorInternal( tag, error, component, true, upload, null );
    }

    /**
     * Runs LogHelper.reportCriticalError synchronously on the caller's thread, then moves the
     * remaining checks to a background task. The callback is the only channel through which later
     * failures are reported.
     */
    @VisibleForTesting
    void reportErrorInternal( final String tag, final Throwable error, final Module component, final boolean store,
                              final boolean upload, @Nullable final ResultCallback<byte[]> callback )
    {
        LogHelper.reportCriticalError( tag, error );

        TaskScheduler.create()
                .withScheduler( Schedulers.background() )
                .withTask( new Task()
                {
                    @Override
                    public void execute() throws SdkException
                    {
                        // A module that reports itself unavailable fails the report with an
                        // SdkException, which the error callback below forwards.
                        if( ! component.isAvailable() )
                        {
                            throw new SdkException( "Invalid module" );
                        }

                        if( upload )
                        {
                            component.prepare();
                        }

                        // The report continues only while Sdk.isProduction() returns true;
                        // otherwise this SdkException goes to the callback.
                        if ( !Sdk.isProduction() )
                        {
                            throw new SdkException( "Environment state may be Production." );
                        }

                        insertCriticalError( tag, error, component, store, upload, callback );
                    }
                })
                .withErrorCallback( new ErrorCallback()
                {
                    // SdkExceptions pass through unchanged and anything else is wrapped, so the
                    // callback only ever receives an SdkException.
                    @Override
                    public void onError( Throwable error )
                    {
                        if( error instanceof SdkException )
                        {
                            notifyCallback( callback, ( ( SdkException ) error ) );
                        }
                        else
                        {
                            notifyCallback( callback, new SdkException( "Notify error has failed", error ) );
                        }
                    }
                })
                .run();
    }

    private void insertCriticalError( final String tag, final Throwable error, final Module component, final boolean store,
                                      final boolean upload, @Nullable final ResultCallback<byte[]> callback )
    {
        TaskScheduler.create()
                .withScheduler( Schedulers.background() )
                .withTask( new Task()
                {
                    @Override
                    public void execute() throws SdkException
                    {
                        if( ! Sdk.Modules.ERROR_UPLOAD.isAvailable() )
                        {
                            throw new SdkException( "Invalid ERROR_UPLOAD module" );
                        }

                        // One reading serves both the event time and the formatted sdt field, so
                        // the two always match.
                        long now = clock.now();

                        Map<String, Serializable> extraParams = buildErrorMap(
                                tag, component, now, SdkException.getErrorMessage( error ), getStackTrace( error ));

                        ErrorEvent event =
                                new ErrorEvent( now, extraParams, "error" );

                        eventUploader.send( event, store, callback );
                    }
                })
                .withErrorCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Throwable error )
                    {
                        if( error instanceof SdkException )
                        {
                            notifyCallback( callback, ( ( SdkException ) error ) );
                        }
                        else
                        {
                            notifyCallback( callback, new SdkException( "Critical Error insertion has failed", error ) );
                        }
                    }
                })
                .execute();
    }

    /**
     * Built-in keys are written first, then device info, then custom fields, so a custom field
     * with a built-in key wins: after addCustomField("os", "x"), every later report carries os =
     * x.
     */
    private Map<String, Serializable> buildErrorMap( String tag, Module component, long sdt, String errorMessage, String stackTrace )
    {
        Map<String, Serializable> extraInfo = new HashMap<>();

        extraInfo.put( "type", "sdk_error_log" );
        extraInfo.put( "app_package_name", SdkCore.getContext().getPackageName() );
        extraInfo.put( "sdk_code_version", 40004 );
        // Locks the shared static formatter, which other threads may be using for concurrent
        // reports.
        synchronized( dateFormat )
        {
            extraInfo.put( "sdt", dateFormat.format( new Date( sdt ) ));
        }
        // Spaces and tabs become underscores, so "net error" becomes "net_error". Other whitespace
        // is kept, and a null tag throws, which ends this stage in the error callback.
        extraInfo.put( "tag", tag.replace( ' ', '_' ).replace( '\t', '_' ) );
        extraInfo.put( "error_msg", errorMessage );
        extraInfo.put( "stacktrace", stackTrace );
        extraInfo.put( "module", String.valueOf( component ) );
        extraInfo.put( "sender_name", "Android-API" );

        addDeviceInfo( extraInfo );

        synchronized( customFields )
        {
            extraInfo.putAll( customFields );
        }

        return extraInfo;
    }

    /**
     * The two advertising ids are added only when featureFlags.isAdIdEnabled(); the os fields,
     * model, manufacturer and ilm_id are added on every report.
     */
    private void addDeviceInfo( Map<String, Serializable> extraInfo )
    {
        extraInfo.put( "os", "android" );
        extraInfo.put( "os_version", String.valueOf( Device.ANDROID_VERSION_CODE ) );
        extraInfo.put( "device_model", Device.MODEL );
        extraInfo.put( "device_manufacturer", Device.MANUFACTURER );

        if(featureFlags.isAdIdEnabled())
        {
            extraInfo.put( "mad_id", Device.getAdOrDeviceId( SdkCore.getContext() ) );
            extraInfo.put( "google_aid", Device.getGoogleAdvertisingId( SdkCore.getContext() ) );
        }

        extraInfo.put( "ilm_id", Device.getDeviceId( SdkCore.getContext() ) );
    }

    /**
     * Acts only after start() has created a task, and disables the uploader before the task stops.
     */
    @Override
    public void stop()
    {
        if( timedTask != null )
        {
            eventUploader.setEnabled( false );
            timedTask.stop();
        }
    }

    /**
     * Applies to every report built after this call; an existing key is replaced.
     */
    public void addCustomField( String key, Serializable data )
    {
        synchronized( customFields )
        {
            customFields.put( key, data );
        }
    }

    /**
     * Captures the full printStackTrace output, including cause chains, as a single string.
     */
    private static String getStackTrace( Throwable throwable )
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter( sw );
        throwable.printStackTrace( pw );
        return sw.toString();
    }

    @Override
    public void uncaughtException( Thread t, Throwable e )
    {
        // Invoked by the database helper on failure: stop the error upload module.
        Sdk.Modules.ERROR_UPLOAD.stop();
    }

    /**
     * A null callback, which reportError and reportErrorWithUpload always pass, means the error is
     * dropped.
     */
    private void notifyCallback( ResultCallback<byte[]> callback, SdkException e )
    {
        if ( callback != null )
        {
            callback.onError( e );
        }
    }

    /**
     * Returns null for an unknown key.
     */
    public Serializable getCustomField( String key )
    {
        return customFields.get( key );
    }


    /**
     * context and config must be set before build(), because the constructor dereferences them;
     * clock and featureFlags are needed only once reports are built.
     */
    public static class Builder
    {

        private Context context;
        private SdkConfig config;
        private Clock clock;
        FeatureFlags featureFlags;

        public Builder setContext( Context context )
        {
            this.context = context;
            return this;
        }

        public Builder setConfig( SdkConfig config )
        {
            this.config = config;
            return this;
        }

        public Builder setClock( Clock clock )
        {
            this.clock = clock;
            return this;
        }

        public Builder setFeatureFlags( FeatureFlags featureFlags )
        {
            this.featureFlags = featureFlags;
            return this;
        }

        public ErrorReporterImpl build()
        {
            return new ErrorReporterImpl( this );
        }
    }
}
