package info.brasanor.slidingmenu.model;

/**
 * Called by a list adapter when the user scrolls to the end of its rows.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
