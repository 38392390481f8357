/*
 * Robolectric tests of MainActivity's music page, pager position 1: its advert pager scrolling on
 * a timer, opening advert and button URLs, and the share button. openMusicPage writes advert and
 * button rows with position "_2_" through DbManager before building the activity, then takes the
 * page's view by its pager fragment tag. Every built controller is kept in opened, so tearDown
 * destroys them all and resets any RxJava hooks a test installed.
 */
package com.bravivio.maker.colorring.ui.main.mediasearch

import android.content.*
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.db.DbManager
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.data.model.BtnModel
import com.bravivio.maker.colorring.ui.main.MainActivity
import com.bravivio.maker.colorring.ui.web.WebActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class MediaSearchFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var page: View

    /**
     * Holds every controller, including the extra screens built inside a test, so none outlives
     * the test.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        opened.forEach { it.destroy() }
        RxJavaPlugins.reset()
    }

    /**
     * Four steps of 200 ms each on the main looper.
     */
    private fun idle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }

    /**
     * The image path names a file that does not exist.
     */
    private fun ad(idx: Long, url: String = "") = AdvertModel(ad_use = "Y", ad_idx = idx, ad_pos = "_2_", ad_img = "file:///none/ad$idx.png", ad_url = url)

    private fun btn(idx: Long, url: String, txt: String = "") = BtnModel(btn_use = "Y", btn_idx = idx, btn_pos = "_2_", btn_url = url, btn_txt = txt)

    /** Opens the main screen with these rows in the tables; [page] is the music page's view. */
    private fun openMusicPage(ads: List<AdvertModel>, btns: List<BtnModel>) {
        DbManager().run { insertAdvertAll(ads); insertBtnAll(btns) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        idle()
        page = main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_view_pager}:1")!!.view!!
    }

    /** Taps the button at [i] and returns what it started. */
    private fun tap(i: Int): Intent? {
        // Clicks the button at position i; the returned intent is null when the click started
        // nothing.
        page.findViewById<RecyclerView>(R.id.mediasearch_btn_recycler_view)!!.getChildAt(i).performClick()
        idle()
        return shadowOf(main).nextStartedActivity
    }

    /** What an intent opens: [class or action, url, title]. */
    private fun Intent.opens() = listOf(component?.className ?: action, dataString ?: getStringExtra("url"), getStringExtra("title"))

    /**
     * A null active network makes the app treat the device as offline.
     */
    private fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    private val offlineToast get() = app.getString(R.string.msg_network_not_available)

    @Test
    fun advertsScrollInTurnWhileTheirPageIsKept() {
        val clock = TestScheduler()
        val errors = mutableListOf<Throwable>()
        // The test scheduler replaces the computation scheduler, so the advert timer moves only
        // when the clock is advanced; errors collects anything sent to the global Rx error
        // handler.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setErrorHandler { errors += it }
        openMusicPage((1L..3L).map { ad(it) }, emptyList())
        val pager = page.findViewById<ViewPager>(R.id.mediasearch_advert_view_pager)!!
        // Every 10 seconds the pager steps once and wraps after the last advert: from 0 it goes to
        // 1, 2, back to 0, then 1.
        assertEquals(listOf(1, 2, 0, 1), (1..4).map { clock.advanceTimeBy(10, SECONDS); idle(); pager.currentItem })

        // another main screen (an app picking a sound) sends the music adverts again: still one step a turn
        fun another() = opened.add(Robolectric.buildActivity(MainActivity::class.java).setup()).also { idle() }
        // The second screen sends the adverts again, yet the next tick moves the pager one step,
        // from 1 to 2.
        another()
        clock.advanceTimeBy(10, SECONDS)
        idle()
        assertEquals(2, pager.currentItem)

        // two pages away the music page loses its view; its scrolling ends with it and later lists pass it by
        main.findViewById<ViewPager>(R.id.main_view_pager)!!.setCurrentItem(3, false)
        idle()
        another()
        clock.advanceTimeBy(10, SECONDS)
        idle()
        // No error reached the Rx handler after the page lost its view and later lists were sent.
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun advertAndButtonTapsOpenTheirUrlWhenOnline() {
        // "||Guide" after the advert URL gives the title; "|inner|Notice" opens the in-app page
        // titled Notice, "|inner" alone falls back to the button text, and a bare URL goes to
        // ACTION_VIEW.
        openMusicPage(listOf(ad(1, "file:///android_asset/guide.html||Guide")), listOf(btn(1, "http://example.com/a|inner|Notice", "A"),
            btn(2, "https://example.com/b|inner", "Event"), btn(3, "http://example.com/c"), btn(4, "market://details?id=com.x")))
        val web = WebActivity::class.java.name
        page.findViewById<ViewPager>(R.id.mediasearch_advert_view_pager)!!.getChildAt(0).findViewById<View>(R.id.advert_item_image).performClick()
        idle()
        // The advert image tap opens WebActivity with the URL and the title.
        assertEquals(listOf(web, "file:///android_asset/guide.html", "Guide"), shadowOf(main).nextStartedActivity.opens())
        assertEquals(listOf(web, "http://example.com/a", "Notice"), tap(0)!!.opens())
        assertEquals(listOf(web, "https://example.com/b", "Event"), tap(1)!!.opens())
        assertEquals(listOf(Intent.ACTION_VIEW, "http://example.com/c", null), tap(2)!!.opens())
        assertEquals(listOf(Intent.ACTION_VIEW, "market://details?id=com.x", null), tap(3)!!.opens())

        goOffline()
        // Offline, a tap starts nothing and the network toast is shown instead.
        assertNull(tap(2))
        assertEquals(offlineToast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOffersOnlyAllowedAppsWithTheStoredMessage() {
        // The stored message holds a literal backslash and n, which the share text below turns
        // into a real line break.
        app.getSharedPreferences(app.packageName, 0).edit().putString("share_msg", "Hello\\nworld").commit()
        // All three packages are registered as text/plain ACTION_SEND handlers, yet only
        // com.kakao.talk becomes the chooser target and no initial intents are added.
        for (pkg in listOf("com.whatsapp", "com.kakao.talk", "com.facebook.orca")) {
            val target = ComponentName(pkg, "$pkg.Share")
            shadowOf(app.packageManager).run {
                addActivityIfNotPresent(target)
                addIntentFilterForActivity(target, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
            }
        }
        openMusicPage(emptyList(), listOf(btn(1, "share", "Share")))

        val chooser = tap(0)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ComponentName("com.kakao.talk", "com.kakao.talk.Share"), target.component)
        assertEquals("Hello\nworld", target.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)

        goOffline()
        assertNull(tap(0))
        assertEquals(offlineToast, ShadowToast.getTextOfLatestToast())
    }
}
