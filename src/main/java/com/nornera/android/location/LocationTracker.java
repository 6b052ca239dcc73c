/*
 * Coordinates a group of child modules as one tracking module, driven by events posted through its
 * coordinator. start() attaches the tracker and initializes it with the coordinator; the
 * completion runnable then activates the tracker and all its children and posts a StartEvent.
 * Ready and stopped events from the children are counted: the lifecycle listener gets onStart once
 * every child is ready, and the tracker shuts down when the count falls back to zero. An error
 * from any module is reported and turned into a StopEvent; shutdown removes all subscriptions,
 * stops the coordinator and notifies onStop.
 */
package com.nornera.android.location;

import android.content.Context;
import android.support.annotation.Nullable;

import com.nornera.android.core.SdkCore;
import com.nornera.android.core.log.ErrorReporter;
import com.nornera.android.core.log.LogHelper;
import com.nornera.android.location.private_.SdkModules;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** @hide */
public class LocationTracker
        extends Module
{

    // Log
    private static final String logTag = LogHelper.tagFor(LocationTracker.class);

    // Modules that eventually will start
    private final List<Module> children;
    private Lifecycle lifecycle;

    // Component counters
    private final int childCount;
    /**
     * Counts ready children: ready events increment it and stopped events decrement it. With three
     * children, the third ready event triggers onStart; after three stopped events the count is
     * zero and shutdown runs.
     */
    private int readyCount;

    /**
     * Set when start() takes the start path and cleared by shutdown, so a later start() can take
     * that path again.
     */
    private AtomicBoolean started = new AtomicBoolean();
    private ModuleEventHandler<ModuleReadyEvent> readyHandler;
    private ModuleEventHandler<ModuleStoppedEvent> stoppedHandler;
    private ModuleEventHandler<ModuleErrorEvent> errorHandler;
    private ErrorReporter logger;

    /**
     * Location tracker constructor.
     *
     * @param context   Application's context
     * @param owner     Coordinator of the modules
     * @param lifecycle Listener notified when tracking starts and stops
     * @param children  Modules to control
     * @param logger    Error reporter
     */
    public LocationTracker(Context context, ModuleCoordinator owner, @Nullable Lifecycle lifecycle, List<Module> children, ErrorReporter logger)
    {
        super(owner);
        SdkCore.setContext(context.getApplicationContext());

        this.lifecycle = lifecycle;
        this.logger = logger;

        this.readyHandler = new ModuleEventHandler<ModuleReadyEvent>(this)
        {
            @Override
            public void handleEvent(ModuleReadyEvent event)
            {
                onChildReady();
            }
        };
        this.stoppedHandler = new ModuleEventHandler<ModuleStoppedEvent>(this)
        {
            @Override
            public void handleEvent(ModuleStoppedEvent event)
            {
                onChildStopped();
            }
        };
        this.errorHandler = new ModuleEventHandler<ModuleErrorEvent>(this)
        {
            @Override
            public void handleEvent(ModuleErrorEvent event)
            {
                handleError(event.getThread(), event.getThrowable(), event.getModule());
            }
        };
        // With no children, no ready or stopped event arrives, so in that case the start and stop
        // events drive the lifecycle directly.
        this.startHandler = new ModuleEventHandler<StartEvent>(this)
        {
            @Override
            public void handleEvent(StartEvent event)
            {
                if (childCount == 0)
                {
                    notifyStarted();
                }
            }
        };
        this.stopHandler = new ModuleEventHandler<StopEvent>(this)
        {
            @Override
            public void handleEvent(StopEvent event)
            {
                if (childCount == 0)
                {
                    shutdown();
                }
            }
        };

        this.children = children;
        // childCount is fixed here from the list size; it does not follow later changes to the
        // list.
        childCount = this.children.size();
    }

    void attach()
    {
        // Attaching
        state = 1;
        // Attaching registers the tracker and subscribes only the error handler; the other four
        // subscriptions are added in activate.
        coordinator.register(this);
        coordinator.subscribe(ModuleErrorEvent.class, errorHandler);
    }

    @Override
    public void activate()
    {
        coordinator.subscribe(StartEvent.class, startHandler);
        coordinator.subscribe(StopEvent.class, stopHandler);
        coordinator.subscribe(ModuleReadyEvent.class, readyHandler);
        coordinator.subscribe(ModuleStoppedEvent.class, stoppedHandler);

        // The tracker subscribes to ready and stopped events before it activates the children.
        for (Module module : children)
        {
            module.activate();
        }
    }

    public void handleError(Thread thread, Throwable e, @Nullable Module module)
    {
        logger.report(logTag, e, SdkModules.LOCATION);
        // Posting a StopEvent sends the error through the normal stop path instead of shutting
        // down directly.
        coordinator.post(new StopEvent());
    }

    private void notifyStarted()
    {
        if (lifecycle != null)
        {
            lifecycle.onStart();
        }
    }

    private void shutdown()
    {
        coordinator.unsubscribe(ModuleErrorEvent.class, errorHandler);
        coordinator.unsubscribe(StartEvent.class, startHandler);
        coordinator.unsubscribe(StopEvent.class, stopHandler);
        coordinator.unsubscribe(ModuleReadyEvent.class, readyHandler);
        coordinator.unsubscribe(ModuleStoppedEvent.class, stoppedHandler);
        // Finished
        state = 4;
        started.compareAndSet(true, false);
        coordinator.stop();

        if (lifecycle != null)
        {
            lifecycle.onStop();
        }
    }

    void start(final Runnable callback)
    {
        // The start path runs only if this call flips the flag and the tracker is finished or not
        // yet attached; otherwise the callback is queued with the coordinator.
        if (started.compareAndSet(false, true) && (isFinished() || !isAttached()))
        {
            coordinator.start();
            this.attach();
            coordinator.initialize(this, new Runnable()
            {
                @Override
                public void run()
                {
                    // Starting
                    state = 2;
                    activate();
                    coordinator.post(new StartEvent());
                    // The callback runs only after activation and after the StartEvent has been
                    // posted.
                    callback.run();
                }
            });
        }
        else
        {
            coordinator.enqueue(this, callback);
        }
    }

    private void onChildReady()
    {
        readyCount++;
        if (readyCount == childCount)
        {
            notifyStarted();
        }
    }

    private void onChildStopped()
    {
        readyCount--;
        if (readyCount == 0)
        {
            shutdown();
        }
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onDestroy()
    {

    }

    /** @hide */
    interface Lifecycle
    {

        void onStart();

        void onStop();

    }

}
