/*
 * A ViewPager adapter that shows one advert image per page from a mutable list, loads each image
 * with Glide and posts an RxBus event carrying the advert and media type when the image is tapped.
 * addItems replaces the list contents and asks the pager to refresh. Because getItemPosition
 * returns POSITION_NONE, every existing page is destroyed and rebuilt on each refresh.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bravivio.maker.colorring.BaseApplication
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.glide.GlideApp
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent

class AdvertAdapter(private val mContext: Context,
                    private val mMediaType: Int,
                    private val mAdverts: MutableList<AdvertModel>)
    : PagerAdapter() {
    private val mAppContext = BaseApplication.getBaseApplicationContext()

    override fun getCount(): Int = mAdverts.size

    /**
     * The page key returned by instantiateItem is the view itself, so pages are matched by
     * identity.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): View {

        // This inflates with the application context, not mContext, and passes attachToRoot false
        // because the view is added to the container explicitly below.
        val view: View = LayoutInflater.from(mAppContext)
                .inflate(R.layout.viewpager_item_advert, container, false)

        val advertData = mAdverts[position]
        Logger.d(TAG, "instantiateItem : $advertData")
        GlideApp.with(mAppContext).clear(view.findViewById<AppCompatImageView>(R.id.advert_item_image))
        GlideApp.with(mAppContext).load(advertData.ad_img)
                .fitCenter()
                .into(view.findViewById<AppCompatImageView>(R.id.advert_item_image))
        // The pager needs the view attached here, and destroyItem later removes the same view.
        container.addView(view)

        // Tapping the advert image posts a select event (type 103) on the bus
        view.findViewById<AppCompatImageView>(R.id.advert_item_image).setOnClickListener {
            RxBus.send(RxEvent.EventMediaSearchAdapter(
                    Constant.EVENT_ADAPTER_MEDIA_ADVERT_CLICK,
                    mMediaType,
                    advert = advertData
            ))
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    fun addItems(list: List<AdvertModel>) {
        Logger.d(TAG, "addItems()")
        // The backing list is cleared and refilled in place. If the caller passes this adapter's
        // own list, it is emptied before addAll and the pager shows nothing.
        mAdverts.clear()
        mAdverts.addAll(list)
        notifyDataChanged()
    }

    private fun notifyDataChanged() {
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager drop and re-create all pages after notifyDataSetChanged,
        // so replaced adverts appear even at unchanged positions.
        return POSITION_NONE
    }

    companion object {
        private const val TAG = "AdvertAdapter"
    }
}
