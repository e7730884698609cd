package com.pelmebex.badgermap.interfaces;

/**
 * Optional; the callback checks instanceof, so other holders get no highlight.
 */
public interface ItemTouchHelperViewHolder {

    //This method is going to be called when an item is first selected and when an item is released

    void onItemSelected();
    void onItemClear();

}
