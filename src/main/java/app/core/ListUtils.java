package app.core;

import java.util.List;

import listutil.ArrayLists;

public final class ListUtils {
    /**
     * Wraps o in a one-element array and passes that array to ArrayLists.asList.
     */
    public static List asList(Object o) {
        return ArrayLists.asList(new Object[]{o});
    }
}
