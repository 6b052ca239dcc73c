/*
 * Wraps one object in a fixed-size list backed by Arrays.asList, so add and remove on the result
 * throw UnsupportedOperationException.
 */
package app.core;

import java.util.List;

public final class ListUtils2 {
    /**
     * Convert a single object to a list.
     *
     * @param object to convert
     * @param <T>    type of the object to convert
     * @return list containing only the given object
     */
    public static <T> List<T> asList(T object) {
        return java.util.Arrays.asList(object);
    }
}
