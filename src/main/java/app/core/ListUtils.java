package app.core;

import java.util.List;

import java.util.Arrays;

public final class ListUtils {
    /**
     * Wraps o in a one-element array and passes that array to Arrays.asList.
     */
    public static List asList(Object o) {
        return Arrays.asList(new Object[]{o});
    }
}
