/*
 * A RecyclerView that swaps its adapter for null once it is detached from the window, so the
 * adapter and its current item views are released.
 */
package com.mivorio.dev842139.app1005919;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Release the adapter once the view leaves the window
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views rather than keeping them for a
        // new adapter.
        swapAdapter(null, true);
    }
}
