/*
 * Displays search results for one media type as rows of MediaModel, or as a single placeholder row
 * when the list is empty. getItemCount and getItemViewType both check only whether mItems is
 * empty, and onBindViewHolder uses the view type to pick a holder class and cast to it. addItems
 * replaces the contents and queues a full refresh. Row taps are not returned through callbacks;
 * they are published on RxBus with an event code, mMediaType and the item.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import android.content.Context
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

import org.jetbrains.anko.dip

/**
 * mItems is the caller's own list, not a copy, so addItems clears and refills that same list
 * object.
 */
class MediaSearchAdapter(private val mContext: Context,
                         val mMediaType: Int,
                         private val mItems: MutableList<MediaModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG = "MediaSearchAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the empty one gets the normal row layout.
        return if (viewType != Constant.RECYCLERVIEW_VIEWTYPE_EMPTY) {
            val view = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_mediasearch, parent, false)
            ItemListViewHolder(view)
        } else {
            val view = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_mediasearch_empty, parent, false)
            EmptyViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts are correct only because getItemViewType and onCreateViewHolder use the same
        // empty check, so a holder always matches its view type.
        if (getItemViewType(position) != Constant.RECYCLERVIEW_VIEWTYPE_EMPTY) {
            bindListHolder(getItem(position), holder as ItemListViewHolder, position)
        } else {
            bindEmptyHolder(holder as EmptyViewHolder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type does not depend on position: either every row is a real item or the only row is
        // the placeholder.
        return if (mItems.size == 0) Constant.RECYCLERVIEW_VIEWTYPE_EMPTY else Constant.RECYCLERVIEW_VIEWTYPE_ITEM
    }

    override fun getItemCount(): Int {
        // With 0 items this returns 1 (the placeholder); with 3 items it returns 3.
        return if (mItems.size == 0) 1 else mItems.size
    }

    private fun bindListHolder(item: MediaModel, holder: ItemListViewHolder, position: Int) {
        holder.bindData(position, item)
    }

    private fun bindEmptyHolder(holder: EmptyViewHolder, position: Int) {
        Logger.d(TAG, "bindEmptyHolder : " + position)

        holder.bindData()
    }

    private fun getItem(position: Int): MediaModel {
        // This is reached only when mItems is not empty, so the position is within bounds.
        return mItems[position]
    }

    fun addItems(list: List<MediaModel>) {
        Logger.d(TAG, "addItems() : " + list)
        // The list is replaced, not appended to: clear runs first, then the new items are copied
        // in.
        this.mItems.clear()
        this.mItems.addAll(list)
        notifyDataChanged()
    }

    private fun notifyDataChanged() {
        // Handler() attaches to the calling thread's Looper, so the caller needs one. The refresh
        // runs on a later pass of that loop, not during the call.
        Handler().post { notifyDataSetChanged() }
    }

    inner class ItemListViewHolder(private val mItemView: View) : RecyclerView.ViewHolder(mItemView) {

        /**
         * position is the adapter position at bind time. The click lambdas capture it, and it is
         * used only in their log messages.
         */
        fun bindData(position: Int, item: MediaModel) {
            mItemView.findViewById<TextView>(R.id.mediasearch_row_title).text = item.title
            mItemView.findViewById<TextView>(R.id.mediasearch_row_artist).text = item.artist
            // duration is divided by 1000 to get seconds; for example, 185000 becomes 185, which
            // is shown as "03:05".
            mItemView.findViewById<TextView>(R.id.mediasearch_row_duration).text =
                            DateUtils.formatElapsedTime(item.duration / 1000)

            // saved media (type 4) shows an icon for the kind of sound it is set as
            if (mMediaType == Constant.MEDIA_TYPE_SAVE && item.title.isNotEmpty()) {
                // The order of checks sets the priority. An item marked as both ringtone and
                // notification shows the phone icon.
                val itemType = when {
                    item.is_ringtone -> R.drawable.ic_phone_in_talk_black_24dp
                    item.is_notification -> R.drawable.ic_notifications_black_24dp
                    item.is_alarm -> R.drawable.ic_alarm_black_24dp
                    else -> R.drawable.ic_music_note_black_24dp
                }

                val typeIconView = mItemView.findViewById<AppCompatImageView>(R.id.mediasearch_row_type_icon)
                typeIconView.setImageResource(itemType)
                val typeWrapView = mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_type_wrap)
                typeWrapView.visibility = View.VISIBLE

                val contentViewWrap = mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_content_wrap)
                // Both branches set the margin every time (8dp next to the icon, 16dp without it).
                // A recycled holder can still carry the other branch's margin and icon visibility
                // from its previous row.
                val contentParam = contentViewWrap.layoutParams as ConstraintLayout.LayoutParams
                contentParam.leftMargin = mContext.dip(8)
                // Assigning layoutParams again makes the view apply the changed margin.
                mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_content_wrap).layoutParams = contentParam
            } else {
                // GONE also removes the space the icon area takes up, which the wider 16dp margin
                // then fills.
                mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_type_wrap).visibility = View.GONE

                val contentViewWrap = mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_content_wrap)
                val contentParam = contentViewWrap.layoutParams as ConstraintLayout.LayoutParams
                contentParam.leftMargin = mContext.dip(16)
                mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_content_wrap).layoutParams = contentParam
            }

            // A new listener replaces the old one on each bind, so the item it captures is always
            // the row's current one.
            mItemView.findViewById<ConstraintLayout>(R.id.mediasearch_row_container).setOnClickListener {
                Logger.d(TAG, "item click : mediaType(" + mMediaType + ") : postion(" + position + ")")
                RxBus.send(RxEvent.EventMediaSearchAdapter(Constant.EVENT_ADAPTER_MEDIA_ITEM_CLICK, mMediaType, item))
            }

            // Same payload as the row tap; subscribers tell the two apart only by the event code.
            mItemView.findViewById<LinearLayout>(R.id.mediasearch_row_more_wrap).setOnClickListener {
                Logger.d(TAG, "item click : mediaType(" + mMediaType + ") : postion(" + position + ")")
                RxBus.send(RxEvent.EventMediaSearchAdapter(Constant.EVENT_ADAPTER_MEDIA_MORE_CLICK, mMediaType, item))
            }
        }

    }

    inner class EmptyViewHolder(private val mItemView: View) : RecyclerView.ViewHolder(mItemView) {

        fun bindData() {
            // There is no else branch: for any other media type the text is not changed, so it
            // keeps whatever the layout or an earlier bind set.
            when (mMediaType) {
                Constant.MEDIA_TYPE_RINGTONE -> {
                    // RINGTONE
                    val mediaTitle = mContext.resources.getString(R.string.type_ringtone)
                    // The localized type name, followed by a one-character suffix that differs by
                    // type, fills the placeholder in lbl_empty_medialist.
                    mItemView.findViewById<TextView>(R.id.mediasearch_empty_txt).text =
                            String.format(mContext.resources.getString(R.string.lbl_empty_medialist), mediaTitle + "가")
                }
                Constant.MEDIA_TYPE_NOTIFICATION -> {
                    // NOTIFICATION
                    val mediaTitle = mContext.resources.getString(R.string.type_notification)
                    mItemView.findViewById<TextView>(R.id.mediasearch_empty_txt).text =
                            String.format(mContext.resources.getString(R.string.lbl_empty_medialist), mediaTitle + "이")
                }
                Constant.MEDIA_TYPE_ALARM -> {
                    // ALARM
                    val mediaTitle = mContext.resources.getString(R.string.type_alarm)
                    mItemView.findViewById<TextView>(R.id.mediasearch_empty_txt).text =
                            String.format(mContext.resources.getString(R.string.lbl_empty_medialist), mediaTitle + "이")
                }
                Constant.MEDIA_TYPE_MUSIC -> {
                    // MUSIC
                    val mediaTitle = mContext.resources.getString(R.string.type_music)
                    mItemView.findViewById<TextView>(R.id.mediasearch_empty_txt).text =
                            String.format(mContext.resources.getString(R.string.lbl_empty_medialist), mediaTitle + "이")
                }
                Constant.MEDIA_TYPE_SAVE -> {
                    // SAVE
                    val mediaTitle = mContext.resources.getString(R.string.type_save)
                    mItemView.findViewById<TextView>(R.id.mediasearch_empty_txt).text =
                            String.format(mContext.resources.getString(R.string.lbl_empty_medialist), mediaTitle + "가")
                }
            }
        }
    }
}
