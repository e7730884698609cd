package com.pelmebex.badgermap.interfaces;

import android.support.v7.widget.RecyclerView;

/**
 * Adds touch-started drags alongside the long-press dragging the callback enables.
 */
public interface OnStartDragListener {

    //Called when the view Holder gets touched
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
