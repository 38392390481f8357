/*
 * Shows the contacts list and reports taps on it. The item list is shared with its creator and
 * replaced in full by addItems when a search result arrives; when that list is empty, a single
 * placeholder row is shown instead. Each row shows the name and switches a starred icon and a
 * custom-ringtone icon on or off. A tap sends an RxBus event carrying that row's contact, which
 * the activity turns into a ringtone assignment.
 */
package com.bravivio.maker.colorring.ui.choosecontact

import android.content.Context
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.ContactModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

/**
 * 선택한 연락처에 전화벨을 지정하기 위해 사용하는 RecyclerView Adapter
 */
class ChooseContactAdapter(private val mContext: Context, private val mItems: MutableList<ContactModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG = "ChooseContactAdapter"
    }

    // ----------------------------------------
    // Implement override method
    // ----------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val itemView: View

        // 아이템이 없을 경우 아이템이 없음 표시
        if (viewType == Constant.RECYCLERVIEW_VIEWTYPE_EMPTY) {
            // The layout follows the type from getItemViewType; the holder class made here is what
            // onBindViewHolder later casts to.
            itemView = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_choosecontact_empty, parent, false)

            return EmptyViewHolder(itemView)
        } else {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_choosecontact, parent, false)

            return ItemListViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Recomputes the type for this position so the cast below matches the holder that
        // onCreateViewHolder made for that type.
        val type = getItemViewType(position)

        if (type == Constant.RECYCLERVIEW_VIEWTYPE_EMPTY) {
            bindEmptyHolder(holder as EmptyViewHolder, position)
        } else {
            val item = getItem(position)
            bindListHolder(item, holder as ItemListViewHolder)
        }
    }

    /**
     * 아이템 타입 Return
     *
     * @param position position
     * @return 리스트 아이템이 없을 경우 1 값 return <br></br>
     * 리스트 아이템이 있을 경우 0 값 return
     */
    override fun getItemViewType(position: Int): Int {
        // The type depends only on whether the list is empty, not on the position: with no
        // contacts the single row is the placeholder, and with any contacts every row is a regular
        // item.
        return if (mItems.size == 0)
            Constant.RECYCLERVIEW_VIEWTYPE_EMPTY
        else
            Constant.RECYCLERVIEW_VIEWTYPE_ITEM
    }

    /**
     * 리스트 아이템의 전체 갯수 리턴
     *
     * @return 아이템이 없을 경우 1 값 return <br></br>
     * 아이템이 있을 경우 전체 아이템 갯수 return
     */
    override fun getItemCount(): Int {
        // Reports one row for an empty list so the placeholder appears; e.g. 0 contacts gives 1,
        // and 3 contacts give 3.
        return if (mItems.size == 0)
            1
        else
            mItems.size
    }

    private fun bindListHolder(item: ContactModel, holder: ItemListViewHolder) {

        holder.bindData(item)

    }

    private fun bindEmptyHolder(holder: EmptyViewHolder, position: Int) {

        Logger.d(TAG, "bindEmptyHolder : $position")

        holder.bindData()
    }

    private fun getItem(i: Int): ContactModel {
        // Called only for regular rows, which exist only when the list is non-empty, so the
        // position is in range.
        return mItems[i]
    }

    fun addItems(list: List<ContactModel>) {
        Logger.d(TAG, "addItems() : $list")

        // Replaces rather than appends, so each search result becomes the whole contents; because
        // mItems is the list passed in by the activity, that list changes too.
        mItems.clear()
        mItems.addAll(list)
        notifyDataChanged()
    }

    /**
     * Data가 변경되어 Dataset이 변경됨을 알린다
     */
    private fun notifyDataChanged() {
        // Handler() uses the calling thread's looper, and the activity calls addItems on the main
        // thread, so the refresh runs there after the current message finishes.
        Handler().post { notifyDataSetChanged() }
    }


    inner class ItemListViewHolder(private val mItemView: View) : RecyclerView.ViewHolder(mItemView) {

        fun bindData(item: ContactModel) {

            val tvContactName : TextView = mItemView.findViewById(R.id.choosecontact_row_name)
            tvContactName.text = item.display_name

            // Starred
            if (item.starred > 0L) {
                // Both branches set visibility because RecyclerView reuses holders, and a reused
                // row would otherwise keep the previous contact's icon; INVISIBLE keeps the icon's
                // space in the layout.
                val ivContactStarred : AppCompatImageView = mItemView.findViewById(R.id.choosecontact_row_starred)
                ivContactStarred.visibility = View.VISIBLE
            } else {
                val ivContactStarred : AppCompatImageView = mItemView.findViewById(R.id.choosecontact_row_starred)
                ivContactStarred.visibility = View.INVISIBLE
            }

            // Ringtone Assign
            if (item.custom_ringtone.isNotEmpty()) {
                // An empty string means no custom ringtone; the presenter turns a null column into
                // an empty string, so this check never sees null.
                val ivContactRingtone : AppCompatImageView = mItemView.findViewById(R.id.choosecontact_row_custom_ringtone)
                ivContactRingtone.visibility = View.VISIBLE
            } else {
                val ivContactRingtone : AppCompatImageView = mItemView.findViewById(R.id.choosecontact_row_custom_ringtone)
                ivContactRingtone.visibility = View.INVISIBLE
            }

            // Click Event
            val clContactContainer  : ConstraintLayout = mItemView.findViewById(R.id.choosecontact_row_container)
            // The listener is set again on every bind so that a reused holder sends its current
            // contact, not the one it was first bound to.
            clContactContainer.setOnClickListener {
                Logger.d(TAG, "item click")
                RxBus.send(RxEvent.EventChooseContactAdapter(Constant.EVENT_ADAPTER_CHOOSECONTACT_ITEM_CLICK, item))
            }
        }

    }
    inner class EmptyViewHolder(mItemView: View) : RecyclerView.ViewHolder(mItemView) {

        /**
         * The placeholder row needs no data; its layout alone shows the empty state.
         */
        fun bindData() {

        }

    }
}
