/*
 * The view is its own scroll listener, set in the constructor, and only onScroll acts. The loading
 * flag it raises is cleared only by the owner's onLoadComplete, so the owner must call it after
 * every request, whether it succeeded or failed, or no later load is ever asked for.
 */
package com.free.mp3.downloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for more rows once the last row is shown, and not again until
 * onLoadComplete.
 */
public class AutoLoadListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener onLoadListener;
    private boolean loading = false;

    public AutoLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void onLoadComplete() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requiring firstVisibleItem > 0 means the list must have scrolled, so a list whose rows
        // all fit on one screen never asks for more.
        if (!loading && onLoadListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && firstVisibleItem > 0) {
            loading = true;
            onLoadListener.onLoad();
        }
    }
}
