package ui.dispose;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

import viewtree.ViewDescendants;
import viewtree.ViewGroupChildren;

public final class ViewDisposer {
    private static final int disposableTagKey;
    private static final int flagTagKey;

    /**
     * Runs every view yielded by allViews. A view with no list yet gets an empty one attached as a
     * side effect, so this leaves tags behind.
     */
    public static final void disposeTree(View $this$disposeTree) {
        Iterator<View> iterator = ViewDescendants.allViews($this$disposeTree).iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            getOrCreateDisposables(view).disposeAll();
        }
    }

    /**
     * Same as disposeTree, but over the views yielded by children.
     */
    public static final void disposeChildren(ViewGroup $this$disposeChildren) {
        Iterator<View> iterator = ViewGroupChildren.children($this$disposeChildren).iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            getOrCreateDisposables(view).disposeAll();
        }
    }

    /**
     * If something other than a DisposableList is stored under this key, the cast throws
     * ClassCastException.
     */
    private static final DisposableList getOrCreateDisposables(View $this$orCreateDisposables) {
        DisposableList list = (DisposableList) $this$orCreateDisposables.getTag(disposableTagKey);
        if (list == null) {
            list = new DisposableList();
            $this$orCreateDisposables.setTag(disposableTagKey, list);
        }
        return list;
    }

    /**
     * The value is stored as a boxed Boolean under the flag key.
     */
    public static final void setFlagTag(View $this$flagTag, boolean value) {
        $this$flagTag.setTag(flagTagKey, value);
    }

    static {
        // setTag(int, Object) throws IllegalArgumentException unless the key is an app resource
        // id.
        disposableTagKey = ResourceIds.disposableTagId;
        flagTagKey = ResourceIds.flagTagId;
    }
}
