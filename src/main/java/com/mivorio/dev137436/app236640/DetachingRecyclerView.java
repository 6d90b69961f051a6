/*
 * A RecyclerView that clears its adapter as soon as it leaves its window, so the adapter and the
 * views it bound are let go with the screen.
 */
package com.mivorio.dev137436.app236640;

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
        // The superclass detach logic runs first; the adapter swap follows once the view is
        // already off the window.
        super.onDetachedFromWindow();
        // Drop the adapter so it no longer holds on to this view's children.
        swapAdapter(null, true);
    }
}
