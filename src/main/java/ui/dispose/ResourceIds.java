/*
 * Integer keys under which ViewDisposer stores its view tags.
 */
package ui.dispose;

public final class ResourceIds {
    public static final int flagTagId = 2131296497;
    public static final int disposableTagId = 2131296641;
}
