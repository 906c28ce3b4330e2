/*
 * Connects RecyclerView's ItemTouchHelper to the app's lists. SimpleItemTouchHelperCallback passes
 * drags to the adapter's onItemMove and swipes to its onItemDismiss, each with the view holder's
 * adapter position. View holders that implement ItemTouchHelperViewHolder are told when a drag or
 * swipe starts and when it ends. The constructor flags turn long-press drag and swipe on or off.
 */
package com.cynoto.toweb.custom

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag and drop and swipe for the lists: the ItemTouchHelper callback and the
 * interfaces of the adapters and view holders it drives.
 */
object CustomItemTouchHelperDragNDropAndSwipe {

    interface ItemTouchHelperAdapter {
        /**
         * Returning true tells ItemTouchHelper that the item now sits at toPosition; false leaves
         * the drag where it was.
         */
        fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

        fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int)
    }

    interface ItemTouchHelperViewHolder {
        fun onItemSelected()

        fun onItemClear()
    }

    class SimpleItemTouchHelperCallback(
        private val adapter: ItemTouchHelperAdapter,
        private val isLongPressDragEnabled: Boolean,
        private val isItemViewSwipeEnabled: Boolean
    ) : ItemTouchHelper.Callback() {

        override fun isLongPressDragEnabled() = isLongPressDragEnabled

        override fun isItemViewSwipeEnabled() = isItemViewSwipeEnabled

        /**
         * Every row allows dragging up and down and swiping to either side. Only the constructor
         * flags can turn these off.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.START or ItemTouchHelper.END
            )

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ) = adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            adapter.onItemDismiss(viewHolder, viewHolder.adapterPosition)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // Only a drag or swipe starting calls onItemSelected. On the idle state viewHolder can
            // be null, and the end is reported through clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                (viewHolder as? ItemTouchHelperViewHolder)?.onItemSelected()
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            // super runs first so the view's drag or swipe state is reset before onItemClear runs.
            super.clearView(recyclerView, viewHolder)
            (viewHolder as? ItemTouchHelperViewHolder)?.onItemClear()
        }
    }
}
