/*
 * Robolectric tests of SplashActivity launched as the launcher would, with remote settings read
 * from a JSON file whose path is put in the colorring.remoteconfig system property. The splash
 * copies those values into preferences and into the advert and button tables, can show a
 * forced-update dialog or request an interstitial, and then starts MainActivity. tearDown clears
 * the property, deletes the file and resets RxJava hooks so later tests start without them.
 */
package com.bravivio.maker.colorring.ui.splash

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.data.db.DbManager
import com.bravivio.maker.colorring.ui.main.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.packageName, 0)
    /**
     * JUnit builds a new instance for each test, so each test gets its own temporary settings
     * file.
     */
    private val settings = File.createTempFile("remoteconfig", ".json")
    /**
     * Only takes effect in a test that installs it as the computation scheduler.
     */
    private val clock = TestScheduler()

    @After
    fun tearDown() {
        System.clearProperty("colorring.remoteconfig")
        settings.delete()
        RxJavaPlugins.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun ad(idx: Int, img: String = "file:///none/ad$idx.png") =
        JSONObject(mapOf("ad_use" to "Y", "ad_idx" to idx, "ad_pos" to "_2_", "ad_img" to img, "ad_url" to "http://example.com/$idx"))

    /**
     * Two adverts and one share button, with ad_count and btn_count giving how many of the
     * numbered entries exist.
     */
    private fun settingsWith(ad2: JSONObject = ad(2), btnTxt: String = "Share") = mapOf("ad_count" to 2, "ad1" to ad(1), "ad2" to ad2,
        "btn_count" to 1, "btn1" to JSONObject(mapOf("btn_use" to "Y", "btn_idx" to 1, "btn_pos" to "_2_", "btn_url" to "share", "btn_txt" to btnTxt)))

    /**
     * The forced-update range 1 to 3 includes versionCode 1, so this map alone shows the dialog.
     */
    private val forceUpdate = mapOf("fupdate" to "Y", "fupdate_s" to 1, "fupdate_e" to 3, "fupdate_msg" to "Please update", "fupdate_pkg" to "market://details?id=x")

    /** Launches the splash as the launcher does, the remote settings served from [values]. */
    private fun launch(values: Map<String, Any>? = null): SplashActivity {
        // When values is null the property is left as it is, so a later launch in the same test
        // still reads the file set earlier.
        if (values != null) {
            settings.writeText(JSONObject(values).toString())
            System.setProperty("colorring.remoteconfig", settings.path)
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    private fun SplashActivity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun withoutSettingsOpensMainAndKeepsFirstInstallTime() {
        val splash = launch()
        assertEquals(MainActivity::class.java.name, splash.next().component?.className)
        assertTrue(splash.isFinishing)
        // The first launch stores a positive install_time.
        assertTrue(prefs.getLong("install_time", 0L) > 0L)

        prefs.edit().putLong("install_time", 5L).commit()
        launch()
        // A later launch keeps the stored 5 instead of replacing it.
        assertEquals(5L, prefs.getLong("install_time", 0L))
    }

    @Test
    fun introInterstitialIsRequestedAndMainOpensEitherWay() {
        val splash = launch(mapOf("adm_i_use" to "Y"))
        var next: Intent? = null
        // The served AdMob SDK gets no answer here and reports a failed load when it times out.
        repeat(750) { if (next == null) { idle(); Thread.sleep(20); next = splash.next() } }
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.contains("Starting ad request") })
    }

    @Test
    fun settingsFillPrefsTablesAndMusicPage() {
        val splash = launch(settingsWith() + mapOf("adm_i_use" to "N", "adm_i_interval" to 3600, "adm_i_unuse_ver" to 7,
            "ad_c_interval" to 60, "ad_i_interval" to 120, "share_msg" to "Hi\\nall"))
        // The values keep their types: adm_i_interval and both ad intervals are longs,
        // adm_i_unuse_ver an int, and share_msg keeps its literal backslash.
        assertEquals(listOf("N", 3600L, 7, 60L, 120L, "Hi\\nall"), listOf(prefs.getString("adm_i_use", ""),
            prefs.getLong("adm_i_interval", 0L), prefs.getInt("adm_i_unuse_ver", 0), prefs.getLong("ad_c_interval", 0L),
            prefs.getLong("ad_i_interval", 0L), prefs.getString("share_msg", "")))
        assertEquals(listOf(1L, 2L), DbManager().getAdvertRows().map { it.ad_idx })
        assertEquals(listOf("Share"), DbManager().getBtnRows().map { it.btn_txt })

        // Starts MainActivity from the splash's own intent, so the settings just written are what
        // it reads.
        val main = Robolectric.buildActivity(MainActivity::class.java, splash.next()).setup().get()
        repeat(4) { idle() }
        val music = main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_view_pager}:1")!!
        // The music page fragment carries media_type 3 in its arguments.
        assertEquals(3, music.arguments!!.getInt("media_type"))
        val pager = music.view!!.findViewById<ViewPager>(R.id.mediasearch_advert_view_pager)!!
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(2, pager.adapter!!.count)
        assertEquals("Share", music.view!!.findViewById<TextView>(R.id.btn_txt)!!.text.toString())
    }

    @Test
    fun forceUpdateForVersionsInRangeEndsTheAppEitherWayAndBackWaitsSixSeconds() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val first = launch(forceUpdate)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Please update", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertNull(first.next())
        // At 5900 ms of scheduler time back does nothing; after 100 ms more, reaching 6000 ms,
        // back finishes the splash.
        clock.advanceTimeBy(5900, MILLISECONDS)
        idle()
        first.onBackPressed()
        assertFalse(first.isFinishing)
        clock.advanceTimeBy(100, MILLISECONDS)
        idle()
        first.onBackPressed()
        assertTrue(first.isFinishing)

        // Clears the finishing flag so the positive button's finish can be seen separately.
        shadowOf(first).resetIsFinishing()
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens fupdate_pkg and finishes the splash.
        assertEquals("market://details?id=x", first.next().dataString)
        assertTrue(first.isFinishing)

        val second = launch(forceUpdate)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button does not finish the splash at once; it finishes only after 300 ms
        // more scheduler time.
        assertFalse(second.isFinishing)
        clock.advanceTimeBy(300, MILLISECONDS)
        idle()
        assertTrue(second.isFinishing)

        // versionCode 1 outside 2..5: no dialog, straight on to the main screen
        val shown = ShadowDialog.getShownDialogs().size
        val third = launch(forceUpdate + mapOf("fupdate_s" to 2, "fupdate_e" to 5))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(MainActivity::class.java.name, third.next().component?.className)
    }

    @Test
    fun tablesAreRewrittenOnlyWhenTheirRowsChange() {
        val db = DbManager()
        // Row ids of both tables; unchanged ids mean the rows were not rewritten.
        fun ids() = db.getAdvertRows().map { it.id } to db.getBtnRows().map { it.id }
        launch(settingsWith())
        val (adIds, btnIds) = ids()

        launch(settingsWith())
        // Identical settings leave both tables' ids unchanged.
        assertEquals(adIds to btnIds, ids())

        launch(settingsWith(ad(2, img = "file:///none/new.png"), btnTxt = "Tell friends"))
        assertEquals("file:///none/new.png", db.getAdvertRows()[1].ad_img)
        assertEquals(listOf("Tell friends"), db.getBtnRows().map { it.btn_txt })
        // Changing one advert's image and the button text gives new ids in both tables.
        assertNotEquals(adIds, ids().first)
        assertNotEquals(btnIds, ids().second)
    }
}
