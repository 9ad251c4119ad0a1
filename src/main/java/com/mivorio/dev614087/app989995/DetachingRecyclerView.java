/*
 * RecyclerView that drops its adapter whenever it leaves the window, so the adapter and its views
 * are not kept alive through the detached view.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // make sure adapter is detached on window detach, to avoid leaks
        swapAdapter(null, true);
    }
}
