package ui.dispose;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

public final class ViewDisposer {
    private static final int disposableTagKey;
    private static final int flagTagKey;

    /**
     * Runs every view yielded by getAllViews. A view with no list yet gets an empty one attached as a
     * side effect, so this leaves tags behind.
     */
    public static final void disposeTree(View root) {
        Iterator<View> iterator = ViewKt.getAllViews(root).iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            getOrCreateDisposables(view).disposeAll();
        }
    }

    /**
     * Same as disposeTree, but over the views yielded by getChildren.
     */
    public static final void disposeChildren(ViewGroup parent) {
        Iterator<View> iterator = ViewGroupKt.getChildren(parent).iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            getOrCreateDisposables(view).disposeAll();
        }
    }

    /**
     * If something other than a DisposableList is stored under this key, the cast throws
     * ClassCastException.
     */
    private static final DisposableList getOrCreateDisposables(View view) {
        DisposableList list = (DisposableList) view.getTag(disposableTagKey);
        if (list == null) {
            list = new DisposableList();
            view.setTag(disposableTagKey, list);
        }
        return list;
    }

    /**
     * The value is stored as a boxed Boolean under the flag key.
     */
    public static final void setFlagTag(View view, boolean value) {
        view.setTag(flagTagKey, value);
    }

    static {
        // setTag(int, Object) throws IllegalArgumentException unless the key is an app resource
        // id.
        disposableTagKey = ResourceIds.disposableTagId;
        flagTagKey = ResourceIds.flagTagId;
    }
}
