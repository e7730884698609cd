/*
 * Lets a RecyclerView's rows be reordered by long-press drag. Each move is passed to an
 * ItemTouchHelperAdapter, and row holders that implement ItemTouchHelperViewHolder are told when
 * they are picked up and released. The ItemTouchHelper calls getMovementFlags to get the allowed
 * directions and onMove for each swap. onChildDraw fades a row during a swipe, and
 * onSelectedChanged and clearView bracket each gesture with onItemSelected and onItemClear.
 */
package com.pelmebex.badgermap.interfaces;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Fully opaque alpha; the swipe fade subtracts from it and clearView sets it back.
     */
    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Touch never starts a swipe, so the swipe flags and fade below apply only to a swipe
        // started another way.
        return false;
    }

    //chooses the drag and swipe directions depending on the layout manager in use
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder
            viewHolder) {

        // Grid rows can be dragged in all four directions and can't be swiped; other layouts drag
        // vertically and swipe sideways.
        if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // A drop onto a row of a different view type is refused, so the helper looks for another
        // target.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // The adapter's returned boolean is ignored, and the move is always reported as done.
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    //fades and moves the view sideways according to the amount moved by the finger
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The fade is linear in distance: on a 400 px wide row, dX of -100 gives alpha 0.75,
            // and a full-width swipe gives 0.
            final float alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.getWidth();

            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);

        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }


    }

    //selected items stand out from adjacent items
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Only an active drag or swipe marks the holder as selected; the idle call at the end of a
        // gesture is left to clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof ItemTouchHelperViewHolder){
                ItemTouchHelperViewHolder itemViewHolderView = (ItemTouchHelperViewHolder)viewHolder;
                itemViewHolderView.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    //restores the released item's appearance
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);
        // Undoes any swipe fade after super has reset the helper's own view state.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if(viewHolder instanceof ItemTouchHelperViewHolder){
            ItemTouchHelperViewHolder itemViewHolderView = (ItemTouchHelperViewHolder)viewHolder;
            itemViewHolderView.onItemClear();
        }
    }
}
