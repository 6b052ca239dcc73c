package com.nornera.android.location;

/**
 * Base for handlers owned by one module. Events are typed by T, while results arrive untyped
 * through handleResult.
 */
public abstract class EventHandler<T extends Event>
{

    // Owner of the handler
    private Module owner;

    /**
     * Constructor that sets the module owner of the handler
     *
     * @param owner Module
     */
    public EventHandler(Module owner)
    {
        this.owner = owner;
    }

    /**
     * Owner of the handler
     *
     * @return The handler owner
     */
    public Module getOwner()
    {
        return owner;
    }

    /**
     * Handles a result delivered to this handler
     *
     * @param result The result
     */
    public abstract void handleResult(ModuleResult result);

    /**
     * Handles an event
     *
     * @param event The event
     */
    public abstract void handleEvent(T event);

}
