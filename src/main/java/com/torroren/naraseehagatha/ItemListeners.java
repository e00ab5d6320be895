package com.torroren.naraseehagatha;

import android.view.ContextMenu;

/** What a list tells its screen: a row tapped, and a row's context menu being built. */
public final class ItemListeners {

    private ItemListeners() {
    }

    /**
     * Both callbacks receive the row's position in the list, not its view.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu contextMenu, int position);
    }
}
