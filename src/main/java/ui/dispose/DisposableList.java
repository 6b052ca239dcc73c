/*
 * Keeps PoolingContainerListener objects and calls onRelease on them in reverse order. The list is
 * not cleared, so a second disposeAll releases the same listeners again.
 */
package ui.dispose;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

final class DisposableList {
    private final ArrayList<PoolingContainerListener> disposables = new ArrayList<>();

    public DisposableList() {
    }

    public final void disposeAll() {
        // Dispose in reverse order of registration.
        for (int i = CollectionsKt.getLastIndex(disposables); -1 < i; --i) {
            this.disposables.get(i).onRelease();
        }
    }
}
