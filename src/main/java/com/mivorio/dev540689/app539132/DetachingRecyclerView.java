/*
 * A RecyclerView that drops its adapter and recycles its item views whenever it leaves the window,
 * so the owner must set an adapter again after it is re-attached.
 */
package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that unbinds its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) { super(context); }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Called after super so detaching has finished; passing true removes and recycles the
        // existing item views as well as dropping the adapter.
        swapAdapter(null, true);
    }
}
