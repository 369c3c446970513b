// Stand-in for UltimateRecyclerView's item-touch adapter interface (not served): the adapter side of a swipe.
package com.marshalchen.ultimaterecyclerview.a;

public interface a_2 {

    /** The item at position was swiped away. */
    void onItemDismiss(int position);
}
