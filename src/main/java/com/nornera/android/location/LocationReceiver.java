/*
 * Receives system and SDK broadcasts and routes each one, by its action, to module initialization,
 * geofence handling, state flushing or action tracking. onReceive lazily gets a ReceiverHandler,
 * which may come from a registered override provider, and passes every intent to it. The handler
 * first maps the action string to an integer code. It then switches on that code to pick which SDK
 * module to initialize and which background task, if any, to submit afterwards. Any throwable
 * raised while routing is caught and sent to the error reporter, so it does not escape the
 * receiver.
 */
package com.nornera.android.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.nornera.android.core.log.LogHelper;
import com.nornera.android.core.private_.Schedulers;
import com.nornera.android.core.private_.TaskScheduler;
import com.nornera.android.core.util.InstanceOverrides;
import com.nornera.android.core.util.Instances;
import com.nornera.android.location.geofencing.GeofenceIntents;
import com.nornera.android.location.private_.SdkModules;
import com.nornera.android.location.private_.ServiceLocator;

/** @hide */
public class LocationReceiver
        extends BroadcastReceiver
{

    /**
     * Boolean extra read from the airplane-mode broadcast; a missing extra reads as false, which
     * takes the airplane-mode-off branch.
     */
    private static final String AIRPLANE_STATE_EXTRA = "state";

    /**
     * Created on the first broadcast this receiver instance gets and reused for later broadcasts
     * to the same instance.
     */
    private ReceiverHandler receiverHandler;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Because the lookup is lazy, an override registered before the first intent reaches this
        // instance is still picked up.
        if (receiverHandler == null)
            receiverHandler = ReceiverHandler.getInstance();

        receiverHandler.handleIntent(context, intent);
    }

    /** @hide */
    public static class ReceiverHandler
            implements Thread.UncaughtExceptionHandler
    {

        // Log
        private final String logTag = LogHelper.tagFor(ReceiverHandler.class);

        /**
         * Returns the object from an override provider registered for ReceiverHandler, or a new
         * handler when none is registered; the provider's result is cast, so it must yield a
         * ReceiverHandler.
         */
        static ReceiverHandler getInstance()
        {
            // An overriding provider may be registered for this class
            Instances.Provider reference =
                    (Instances.Provider) InstanceOverrides.get(ReceiverHandler.class);
            if (reference == null)
                return new ReceiverHandler();
            else
                return (ReceiverHandler) reference.get();
        }

        @VisibleForTesting
        protected void handleIntent(Context context, Intent intent)
        {
            // Intents are dropped unless the SYSTEM or the LOCATION module is active; either one
            // being active is enough to continue.
            if (!SdkModules.SYSTEM.isActive() && !SdkModules.LOCATION.isActive())
                return;

            String action = intent.getAction();
            if (action != null)
            {
                // -1 marks an action with no mapping; it reaches the default branch of the second
                // switch, and nothing is done.
                int event = -1;
                try
                {
                    // Maps the action to the event handled below
                    switch (action)
                    {
                        case "android.intent.action.BATTERY_OKAY":
                            event = 7;
                            break;
                        case "android.intent.action.ACTION_POWER_DISCONNECTED":
                            event = 9;
                            break;
                        case "com.nornera.android.location.MSY0AJP77I4S62CTELCR":
                            event = 14;
                            break;
                        case "com.nornera.android.YX7U1M9MF8KLAKRJMY7A":
                            event = 11;
                            break;
                        case "com.nornera.android.QM7IBLWF3JWKRO7PWOZB":
                            event = 13;
                            break;
                        case "android.intent.action.AIRPLANE_MODE":
                            event = 1;
                            break;
                        case "com.nornera.android.EPLJPPKMG2OYJ4BQ02QA":
                            event = 2;
                            break;
                        case "com.nornera.android.OA2HSMW8HPZXK5Q6RNIW":
                            event = 5;
                            break;
                        case "com.nornera.android.7RHBYSNYKBV98AM26NCW":
                            event = 4;
                            break;
                        case "com.nornera.android.54FM7HTHP1NYW6PJZNZR":
                            event = 3;
                            break;
                        case "android.intent.action.BATTERY_LOW":
                            event = 6;
                            break;
                        case "com.nornera.android.R5QZEM0C1IBORY9IJJVG":
                            event = 10;
                            break;
                        case "android.intent.action.BOOT_COMPLETED":
                            event = 0;
                            break;
                        case "android.intent.action.ACTION_POWER_CONNECTED":
                            event = 8;
                            break;
                        case "com.nornera.android.TZFJN0TP8SSVZ739B3I5":
                            event = 12;
                            break;
                        default:
                            break;
                    }

                    // Each code chooses the module passed to handleAction and whether a state
                    // flush or action tracking is scheduled afterwards; codes that share a branch
                    // behave identically.
                    switch (event)
                    {
                        case 0:
                            // Boot completion initializes the SYSTEM module first and then
                            // schedules a background flush of the state repository.
                            handleAction(context, intent, SdkModules.SYSTEM);
                            scheduleFlush();
                            break;

                        case 1:
                            boolean isAirplaneModeOn = intent.getBooleanExtra(AIRPLANE_STATE_EXTRA, false);
                            // Both branches handle the intent with the LOCATION module; only
                            // airplane mode turning on also notifies the connectivity state
                            // handler, and it does so after handleAction.
                            if (isAirplaneModeOn)
                            {
                                handleAction(context, intent, SdkModules.LOCATION);
                                StateHandlers.Connectivity.onAirplaneModeOn(context);
                            }
                            else
                            {
                                handleAction(context, intent, SdkModules.LOCATION);
                            }
                            break;

                        case 2:
                        case 3:
                        case 4:
                            handleAction(context, intent, SdkModules.SYSTEM);
                            trackAction(action);
                            break;

                        case 5:
                            handleAction(context, intent, SdkModules.SYSTEM);
                            break;

                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            handleAction(context, intent, SdkModules.LOCATION);
                            break;

                        case 11:
                        case 12:
                            handleAction(context, intent, SdkModules.LOCATION);
                            trackAction(action);
                            break;

                        case 13:
                            // Only the leaving case is handled; the extra defaults to true, so an
                            // intent without it is ignored.
                            if (!intent.getBooleanExtra("entering", true))
                                handleAction(context, intent, SdkModules.LOCATION);
                            break;

                        case 14:
                            // This is the only action routed to the EVENTS module, and it is also
                            // tracked.
                            handleAction(context, intent, SdkModules.EVENTS);
                            trackAction(action);
                            break;

                        default:
                            break;
                    }
                }
                catch (Throwable throwable)
                {
                    // Catching Throwable keeps failures from any branch, including module
                    // initialization, inside the receiver; they are reported through the same path
                    // as uncaught exceptions.
                    uncaughtException(Thread.currentThread(), throwable);
                }
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable)
        {
            // Reports with this handler's log tag under the LOCATION module, whichever module the
            // failing branch used.
            ServiceLocator.errorReporter().report(logTag, throwable, SdkModules.LOCATION);
        }

        private void handleAction(Context context, @NonNull Intent intent, SdkModules.Module module)
        {
            intent.getAction();
            // The module is initialized before geofence handling. The intent reaches
            // GeofenceIntents only while location tracking is enabled in the options read from the
            // context.
            module.initialize(context);
            if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
            {
                GeofenceIntents.handle(context, intent);
            }
        }

        private void scheduleFlush()
        {
            // The flush is submitted to the background scheduler under the LOCATION module rather
            // than run inside onReceive.
            TaskScheduler.newTask()
                    .scheduler(Schedulers.background())
                    .runnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ServiceLocator.stateRepository().flush();
                        }
                    })
                    .module(SdkModules.LOCATION)
                    .submit();
        }

        private void trackAction(final String action)
        {
            // The action string is captured now, but the state passed to the tracker is read from
            // the state repository only when the background task runs.
            TaskScheduler.newTask()
                    .scheduler(Schedulers.background())
                    .runnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ServiceLocator.eventTracker().trackAction(action, ServiceLocator.stateRepository().getState());
                        }
                    })
                    .module(SdkModules.LOCATION)
                    .submit();
        }

    }

}
