// Stand-in name for recyclerview-v7 28.0.0's ItemTouchHelper: hands on to it.
package android.support.v7.widget.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class a_2 extends ItemTouchHelper {

    public a_2(ItemTouchHelper.Callback callback) {
        super(callback);
    }

    /** attachToRecyclerView(recyclerView) */
    public void a(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }
}
