package com.pelmebex.badgermap.interfaces;

/**
 * SimpleItemTouchHelperCallback ignores the returned value; only the call matters.
 */
public interface ItemTouchHelperAdapter {

    //this method is going to be called when two items switch places
    boolean onItemMove(int fromPosition, int toPosition);

}
