// Stand-in for UltimateRecyclerView's ItemTouchHelperAdapter (not served): the adapter side of a swipe.
package com.marshalchen.ultimaterecyclerview.itemTouchHelper;

public interface ItemTouchHelperAdapter {

    /** The item at position was swiped away. */
    void onItemDismiss(int position);
}
