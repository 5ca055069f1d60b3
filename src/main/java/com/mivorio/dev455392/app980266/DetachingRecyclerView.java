/*
 * A RecyclerView that empties itself when taken off its window, by swapping in a null adapter; the
 * three constructors just pass through to the framework ones used from code and from layout
 * inflation.
 */
package com.mivorio.dev455392.app980266;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The framework detach runs first, and only then is the adapter swapped; true also removes
        // and recycles the views now attached.
        super.onDetachedFromWindow();
        // release the adapter so its resources can be freed
        swapAdapter(null, true);
    }
}
