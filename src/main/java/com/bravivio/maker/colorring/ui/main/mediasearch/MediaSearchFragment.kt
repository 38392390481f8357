/*
 * Shows one media type's search results under an advert pager and a button list, and hands clicks
 * on them to the activity or to URL actions. onCreate reads the type and search key from the
 * arguments and subscribes to three RxBus event streams, each filtered by mMediaType.
 * onViewCreated builds empty adapters and asks the presenter for adverts and buttons. onResume
 * runs the search again. The list, advert and button events then fill those adapters. Adapter
 * click events are forwarded to the main activity or opened as URLs, and activity events start new
 * searches.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bravivio.maker.colorring.BaseApplication
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.Constant
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.data.model.BtnModel
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.extension.goUrlAction
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.rx.RxBus
import com.bravivio.maker.colorring.rx.RxEvent
import com.bravivio.maker.colorring.rx.registerInBus
import com.bravivio.maker.colorring.ui.BaseFragment
import com.bravivio.maker.colorring.ui.view.recyclerview.DividerItemDecorationMedia
import com.bravivio.maker.colorring.ui.view.viewpager.ImageViewPager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Several pages of this fragment can listen on the same bus at once, so each one drops events
 * whose mediaType is not its own.
 */
class MediaSearchFragment : BaseFragment<MediaSearchContract.View, MediaSearchPresenter>(),
    MediaSearchContract.View {

    companion object {
        private const val TAG = "MediaSearchFragment"

        /**
         * Used when the arguments carry no media type.
         */
        private const val BASE_MEDIA_TYPE = Constant.MEDIA_TYPE_MUSIC
    }

    /**
     * Set from the arguments in onCreate; every bus handler compares incoming events against it.
     */
    private var mMediaType: Int = BASE_MEDIA_TYPE
    /**
     * Updated by search and refresh events and reused in onResume, so coming back to the page
     * repeats the last search.
     */
    private var mSearchKey: String = ""

    /**
     * Seconds between auto-scroll ticks of the advert pager.
     */
    private var mViewPagerScrollTime: Long = 10
    /**
     * Index of the advert shown; it survives new advert lists, which start at this index.
     */
    private var mViewPagerCurrentPage: Int = 0
    /**
     * Disposed in onDestroyView and replaced by each updateAdvertView that starts auto-scroll.
     */
    private var mViewPagerDisposable: Disposable? = null

    override var mPresenter: MediaSearchPresenter = MediaSearchPresenter()

    private var mAdvertAdapter: AdvertAdapter? = null
    private var mBtnAdapter: BtnAdapter? = null
    private var mAdapter: MediaSearchAdapter? = null

    private lateinit var mContext: Context

    /**
     * Set once an advert list has more than one entry; nothing in this class sets it back to
     * false.
     */
    private var mUseViewPagerAutoScroll = false

    override val layoutResource: Int = R.layout.fragment_mediasearch

    /**
     * Null arguments or a missing key both yield BASE_MEDIA_TYPE.
     */
    private fun getMediaType(): Int = arguments?.getInt("media_type", BASE_MEDIA_TYPE) ?: BASE_MEDIA_TYPE
    /**
     * Null arguments or a missing key both yield an empty string.
     */
    private fun getSearchKey(): String = arguments?.getString("skey", "") ?: ""
    // support-fragment 28.0.0 has no Fragment.requireView(); the view exists from onViewCreated on.
    private fun requireView(): View = view!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMediaType = getMediaType()
        mSearchKey = getSearchKey()

        Logger.d(TAG, "onCreate() : $mMediaType : $mSearchKey")

        // Falls back to the application context when the fragment has no activity yet; the
        // adapters are built with this context.
        mContext = activity ?: BaseApplication.getBaseApplicationContext()

        // The listeners are registered here rather than with the view, so they keep receiving
        // events while the view is gone, until onDestroy.
        rxBusEventListen()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onViewCreated() : $mMediaType : $mSearchKey")

        initView()

        // The adverts and buttons are requested each time a view is made, because their events are
        // skipped while the view is null.
        mPresenter.searchAdverts(mMediaType)

        mPresenter.searchBtns(mMediaType)
    }

    /**
     * Each subscription is tied to this fragment by registerInBus and released by
     * RxBus.unregister(this) in onDestroy.
     */
    private fun rxBusEventListen() {
        RxBus.bus.ofType(RxEvent.EventMediaSearchPresenter::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (mMediaType == it.mediaType) {

                    Logger.d(TAG, "RxBus EventMediaSearchPresenter : mediaType(${it.mediaType}) : action(${it.action})")

                    // A page whose view is gone skips the advert and button lists (102, 103); it
                    // asks for them again when its view is made.
                    if (it.action == Constant.EVENT_PRESENTER_MEDIASEARCH_LIST) {   //미디어 목록 갱신

                        // No view check is made here; mAdapter is null only before initView, and
                        // the safe call then drops the list.
                        updateMediaSearchView(it.medias)

                    } else if (it.action == Constant.EVENT_PRESENTER_MEDIASEARCH_ADVERT && view != null) {   //광고 목록 갱신

                        // Only a list of two or more adverts turns auto-scroll on; with one advert
                        // there is nothing to rotate.
                        if (it.adverts.size > 1) {
                            mUseViewPagerAutoScroll = true
                        }

                        updateAdvertView(it.adverts)
                    } else if (it.action == Constant.EVENT_PRESENTER_MEDIASEARCH_BTN && view != null) {   //버튼 목록 갱신

                        updateBtnView(it.btns)
                    }
                }
            }.registerInBus(this)

        RxBus.bus.ofType(RxEvent.EventMediaSearchAdapter::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (mMediaType == it.mediaType) {
                    Logger.d(TAG, "RxBus EventMediaSearchAdapter : mediaType(${it.mediaType}) : action(${it.action})")

                    if (it.action == Constant.EVENT_ADAPTER_MEDIA_ITEM_CLICK) {   //미디어 아이템 선택
                        // The click is passed on to the activity with this page's media type and
                        // the chosen media.
                        RxBus.send(RxEvent.EventFragmentMainActivity(Constant.EVENT_FRAGMENT_MAIN_MEDIA_ITEM_CLICK, it.mediaType, it.media))
                    }
                    else if (it.action == Constant.EVENT_ADAPTER_MEDIA_MORE_CLICK) {   //미디어 아이템 좋아요
                        RxBus.send(RxEvent.EventFragmentMainActivity(Constant.EVENT_FRAGMENT_MAIN_MEDIA_MORE_CLICK, it.mediaType, it.media))
                    }
                    else if (it.action == Constant.EVENT_ADAPTER_MEDIA_ADVERT_CLICK) { //광고 아이템 선택
                        // Advert and button clicks are handled inside the fragment by opening
                        // their URLs.
                        advertAction(it.advert)
                    }
                    else if (it.action == Constant.EVENT_ADAPTER_MEDIA_BTN_CLICK) {     //버튼 아이템 선택
                        btnAction(it.btn)
                    }
                }
            }.registerInBus(this)

        RxBus.bus.ofType(RxEvent.EventMainActivityFragment::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                //mediaType 이 -1 이면 모든 탭이 대상
                if (mMediaType == it.mediaType || it.mediaType == -1) {
                    // A mediaType of -1 reaches every page, so one event can update the search key
                    // on all of them.
                    Logger.d(TAG, "RxBus EventMediaSearchPresenter : mediaType(${it.mediaType}) : refreshMediaType(${it.refreshMediaType}) : action(${it.action})")

                    if (it.action == Constant.EVENT_MAIN_FRAGMENT_MUSIC_SEARCH) {   //검색 키워드로 검색
                        // The key is stored so that onResume repeats this search.
                        mSearchKey = it.searchKey
                        searchMediaList(mMediaType, it.searchKey)
                    }
                    else if (it.action == Constant.EVENT_MAIN_FRAGMENT_REFRESH) {   //갱신 대상 타입일 때만 다시 검색
                        mSearchKey = it.searchKey

                        // Every page the refresh event reaches stores the key, but only the page
                        // matching refreshMediaType searches now; the others use it at their next
                        // onResume.
                        if (mMediaType == it.refreshMediaType) {
                            searchMediaList(mMediaType, it.searchKey)
                        }
                    }
                }
            }.registerInBus(this)
    }

    override fun onResume() {
        super.onResume()
        Logger.d(TAG, "onResume() : $mMediaType : $mSearchKey")

        // The presenter is subscribed before the search so that it is active when searchMedia
        // runs.
        mPresenter.subscribe()

        // Each resume searches again with the stored key, including the first one after onCreate.
        searchMediaList(mMediaType, mSearchKey)
    }

    override fun onPause() {
        super.onPause()
        Logger.d(TAG, "onPause() : $mMediaType")

        // Paired with subscribe in onResume.
        mPresenter.unSubscribe()
    }

    override fun onDestroyView() {
        // The advert auto-scroll works on this view, so it ends with it; a page two steps away
        // loses its view while the fragment lives on.
        mViewPagerDisposable?.dispose()
        super.onDestroyView()
    }

    override fun onDestroy() {
        Logger.d(TAG, "onDestroy() : $mMediaType")

        // Ends all three bus subscriptions made in rxBusEventListen.
        RxBus.unregister(this)

        mAdapter = null
        // onDestroyView has normally run by now, so the view can be null, and the safe call then
        // skips this.
        view?.findViewById<RecyclerView?>(R.id.mediasearch_recycler_view)?.setAdapter(null)

        super.onDestroy()
    }

    private fun initView() {
        Logger.d(TAG, "initView() : $mMediaType")

        // All three adapters start empty and are filled by the update methods when their events
        // arrive.
        val advertList: MutableList<AdvertModel> = ArrayList()
        mAdvertAdapter = AdvertAdapter(mContext, mMediaType, advertList)
        requireView().findViewById<ImageViewPager?>(R.id.mediasearch_advert_view_pager)?.adapter = mAdvertAdapter

        val btnList: MutableList<BtnModel> = ArrayList()
        mBtnAdapter = BtnAdapter(mContext, mMediaType, btnList)
        requireView().findViewById<RecyclerView?>(R.id.mediasearch_btn_recycler_view)?.apply {

            adapter = mBtnAdapter
            setHasFixedSize(true)
            // A span count of 1 lays the buttons out as a single column.
            layoutManager = GridLayoutManager(mContext, 1)

            isNestedScrollingEnabled = false

            // The button list stays hidden until updateBtnView receives a non-empty list.
            visibility = View.GONE
        }

        val searchList: MutableList<MediaModel> = ArrayList()
        mAdapter = MediaSearchAdapter(mContext, mMediaType, searchList)
        requireView().findViewById<RecyclerView?>(R.id.mediasearch_recycler_view)?.apply {

            adapter = mAdapter
            setHasFixedSize(true)
            layoutManager = GridLayoutManager(mContext, 1)
            addItemDecoration(DividerItemDecorationMedia(mContext))

            isNestedScrollingEnabled = false
        }
    }

    //미디어 리스트
    private fun searchMediaList(mediaType: Int, searchKey: String = "") {
        Logger.d(TAG, "searchMediaList : $mediaType : $searchKey")

        // Results come back as EVENT_PRESENTER_MEDIASEARCH_LIST events and are handled in
        // rxBusEventListen.
        mPresenter.searchMedia(mediaType, searchKey)
    }

    private fun updateAdvertView(adverts: MutableList<AdvertModel>) {
        Logger.d(TAG, "initAdvertView()")

        mAdvertAdapter?.addItems(adverts)

        // The tick closure captures this size, so the rotation uses the length of the list that
        // started it.
        val max: Int = adverts.size

        if (mUseViewPagerAutoScroll) {
            //View Pager Auto Scroll
            // A list that arrives again replaces the running scroll instead of adding a second one.
            mViewPagerDisposable?.dispose()
            mViewPagerDisposable = Observable.interval(mViewPagerScrollTime, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // After the last advert the index starts over, then it is incremented
                        // before it is applied. With 3 adverts the ticks select 1, 2, 0, then 1
                        // again.
                        if (mViewPagerCurrentPage >= max - 1)
                            mViewPagerCurrentPage = -1

                        requireView().findViewById<ImageViewPager?>(R.id.mediasearch_advert_view_pager)?.let {
                            mViewPagerCurrentPage++
                            it.setCurrentItem(mViewPagerCurrentPage, true)
                        }
                    }
        }

        if (max == 0) {
            requireView().findViewById<ImageViewPager?>(R.id.mediasearch_advert_view_pager)?.visibility = View.GONE
        } else {
            // A new list or a new view reopens the pager at the last index reached instead of at
            // 0.
            requireView().findViewById<ImageViewPager?>(R.id.mediasearch_advert_view_pager)?.setCurrentItem(mViewPagerCurrentPage)
            requireView().findViewById<ImageViewPager?>(R.id.mediasearch_advert_view_pager)?.visibility = View.VISIBLE
        }
    }

    private fun updateBtnView(btns: MutableList<BtnModel>) {
        Logger.d(TAG, "updateBtnView()")

        // The adapter receives the list even when it is empty, and the visibility below follows
        // its size.
        mBtnAdapter?.addItems(btns)

        if (btns.size == 0)
            requireView().findViewById<RecyclerView?>(R.id.mediasearch_btn_recycler_view)?.visibility = View.GONE
        else
            requireView().findViewById<RecyclerView?>(R.id.mediasearch_btn_recycler_view)?.visibility = View.VISIBLE
    }

    private fun updateMediaSearchView(list: MutableList<MediaModel>) {
        Logger.d(TAG, "updateMediaSearchView()")

        mAdapter?.addItems(list)
    }

    private fun advertAction(advert: AdvertModel) {
        Logger.d(TAG, "advertAction advert : $advert")

        // An advert acts only when both ad_img and ad_url are non-empty.
        if (advert.ad_img.length > 0) {
            // ad_url holds url, type and title separated by "|", and missing parts become empty.
            // For example "a|inner|T" gives url a, isInner true and title T, while "a" gives url
            // a, isInner false and an empty title.
            val value: List<String> = advert.ad_url.split("|")
            val url = value.getOrNull(0) ?: ""
            val type = value.getOrNull(1) ?: ""
            val title = value.getOrNull(2) ?: ""
            val isInner = type == "inner"

            if (advert.ad_url.length > 0)
                mContext.goUrlAction(url, title, isInner)
        }
    }

    private fun btnAction(btn: BtnModel) {
        if (btn.btn_url.length > 0) {
            // btn_url uses the same url|type|title layout as advert URLs.
            val value: List<String> = btn.btn_url.split("|")
            val url = value.getOrNull(0) ?: ""
            val type = value.getOrNull(1) ?: ""
            var title = value.getOrNull(2) ?: ""
            val isInner = type == "inner"

            // With no title part, the button's own text becomes the title.
            if (title.length == 0 && btn.btn_txt.length > 0) {
                title = btn.btn_txt
            }

            mContext.goUrlAction(url, title, isInner)
        }
    }

}
