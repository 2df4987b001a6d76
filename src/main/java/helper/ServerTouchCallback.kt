/*
 * Passes drag gestures on the server list to ServerAdapter.onItemMove; rows move only vertically,
 * and swiping is off because no swipe direction is given.
 */
package helper

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import common.ServerAdapter

/** Lets a server row be dragged up or down; no swipe. */
class ServerTouchCallback(private val adapter: ServerAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // These are the adapter's current positions of the dragged row and of the row it passed
        // over.
        adapter.onItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        // Returning true tells ItemTouchHelper that the move happened, so dragging continues from
        // the new position.
        return true
    }

    /**
     * Left empty because no swipe direction is enabled.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}
