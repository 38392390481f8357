/*
 * A RecyclerView adapter that renders a list of buttons, each with an optional tinted icon and a
 * text label, and posts an RxBus event carrying the tapped BtnModel and media type. Data enters
 * through addItems, which replaces the backing list and schedules a refresh. Rows are then bound
 * in onBindViewHolder through ItemListViewHolder.bindData. All rows share one layout and one view
 * type.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bravivio.maker.colorring.BaseApplication
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.Icons
import com.bravivio.maker.colorring.data.model.BtnModel
import com.bravivio.maker.colorring.glide.GlideApp
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

class BtnAdapter(private val mContext: Context,
                 val mMediaType: Int,
                 private val mBtnLists: MutableList<BtnModel>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mAppContext = BaseApplication.getBaseApplicationContext()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_btn, parent, false)
        return ItemListViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val btnItem: BtnModel = getItem(position)
        // The cast holds because onCreateViewHolder only ever creates ItemListViewHolder.
        bindListHolder(btnItem, holder as ItemListViewHolder, position)
    }

    override fun getItemCount(): Int = mBtnLists.size

    /**
     * This delegates to the default, which returns 0 for every position, so there is a single view
     * type.
     */
    override fun getItemViewType(position: Int): Int = super.getItemViewType(position)

    private fun bindListHolder(btnItem: BtnModel, holder: ItemListViewHolder, position: Int) {
        holder.bindData(position, btnItem)
    }

    private fun getItem(position: Int) = mBtnLists[position]

    fun addItems(list: List<BtnModel>) {
        Logger.d(TAG, "addItems()")
        // The list is cleared and refilled in place. Passing this adapter's own list empties it
        // before addAll and leaves zero items.
        mBtnLists.clear()
        mBtnLists.addAll(list)
        notifyDataChanged()
    }

    private fun notifyDataChanged() {
        // Handler() binds to the calling thread's Looper, so addItems must run on a thread that
        // has one. The refresh is posted to run on a later loop pass rather than immediately.
        Handler().post {
            notifyDataSetChanged()
        }
    }

    inner class ItemListViewHolder(private val mItemView: View) : RecyclerView.ViewHolder(mItemView) {
        fun bindData(position: Int, item: BtnModel) {
            // An empty icon key hides the icon. The else branch sets it visible again, which is
            // needed because a recycled holder may still be GONE from an earlier item.
            if (item.btn_icon == "") {
                mItemView.findViewById<AppCompatImageView>(R.id.btn_icon).visibility = View.GONE
            } else {
                mItemView.findViewById<AppCompatImageView>(R.id.btn_icon).visibility = View.VISIBLE
                // Icons is indexed by the icon key to get the resource id that getDrawable loads.
                // A null result skips tinting.
                val drawable: Drawable? = AppCompatResources.getDrawable(mContext, Icons[item.btn_icon])
                // SRC_IN paints every non-transparent pixel of the icon in the item text colour.
                drawable?.setColorFilter(ContextCompat.getColor(mContext, R.color.colorTextBtnRecyclerItem), PorterDuff.Mode.SRC_IN)

                GlideApp.with(mAppContext).load(drawable).fitCenter().into(mItemView.findViewById<AppCompatImageView>(R.id.btn_icon))
            }
            mItemView.findViewById<TextView>(R.id.btn_txt).text = item.btn_txt
            // Tapping the button item posts a select event (type 104) on the bus
            mItemView.findViewById<ConstraintLayout>(R.id.btn_item_wrap).setOnClickListener {
                RxBus.send(RxEvent.EventMediaSearchAdapter(
                        Constant.EVENT_ADAPTER_MEDIA_BTN_CLICK,
                        mMediaType,
                        btn = item
                ))
            }
        }
    }

    companion object {
        private const val TAG = "BtnAdapter"
    }
}
