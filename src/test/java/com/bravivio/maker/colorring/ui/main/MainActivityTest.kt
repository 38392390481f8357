/*
 * Robolectric tests that drive MainActivity through its pager pages, search field, row menus,
 * back-press close dialog and advert dialogs, checking the intents it starts, its toasts, the
 * system default sounds and the advert timestamps in preferences. Each test seeds media rows
 * through TableProvider's install and addAudio and advert rows through DbManager, then calls
 * start, which must run before any helper that reads act. The helpers idle the main looper in
 * short rounds and assertPage retries, so results posted after several looper turns are still
 * seen. Advert intervals and last-shown times live in the preferences file named after the
 * package.
 */
package com.bravivio.maker.colorring.ui.main

import android.app.*
import android.app.AppOpsManager.*
import android.content.DialogInterface.*
import android.content.Intent
import android.media.RingtoneManager.*
import android.net.*
import android.os.Process.myUid
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.*
import android.view.inputmethod.EditorInfo
import android.widget.*
import com.bravivio.maker.colorring.R.id.*
import com.bravivio.maker.colorring.R.string.*
import com.bravivio.maker.colorring.TableProvider
import com.bravivio.maker.colorring.TableProvider.Companion.addAudio
import com.bravivio.maker.colorring.TableProvider.Companion.install
import com.bravivio.maker.colorring.data.db.DbManager
import com.bravivio.maker.colorring.data.model.AdvertModel
import com.bravivio.maker.colorring.data.model.MediaModel
import com.bravivio.maker.colorring.ui.choosecontact.ChooseContactActivity
import com.bravivio.maker.colorring.ui.view.dialog.MediaSearchMoreDialog
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use fetches the preferences again; mode 0 is
     * the private mode.
     */
    val prefs get() = app.getSharedPreferences(app.packageName, 0)
    /**
     * Only start assigns this, and tearDown destroys it unconditionally, so every test must call
     * start at least once or tearDown throws on the uninitialized property.
     */
    lateinit var ctl: org.robolectric.android.controller.ActivityController<MainActivity>
    /**
     * Reads through the current controller, so after a second start it refers to the newly built
     * activity.
     */
    val act get() = ctl.get()

    /**
     * Every test begins by passing an empty advert list to DbManager; tests that want advert
     * dialogs insert their own rows afterwards.
     */
    @Before fun setUp() { install(); DbManager().insertAdvertAll(listOf()) }
    @After fun tearDown() { ctl.destroy() }

    /**
     * Destroys any earlier controller first, so only one MainActivity is live at a time; setup
     * runs the activity through create, start and resume before the looper is idled.
     */
    fun start(i: Intent = Intent(app, MainActivity::class.java)) {
        if (::ctl.isInitialized) ctl.destroy()
        ctl = Robolectric.buildActivity(MainActivity::class.java, i).setup(); idle()
    }
    /**
     * Three rounds, each advancing the main looper by 10 ms and sleeping 10 ms of real time, so
     * work handed back from other threads gets a chance to be posted and run.
     */
    fun idle() = repeat(3) { ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(10) }
    fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Epoch seconds, the same unit the tests compare against the ad_i_time and ad_c_time
     * preferences.
     */
    fun now() = System.currentTimeMillis() / 1000
    /**
     * Commits each pair separately and synchronously, so the values are stored before the next
     * start reads them.
     */
    fun put(vararg kv: Pair<String, Long>) = kv.forEach { prefs.edit().putLong(it.first, it.second).commit() }
    fun advert(pos: String, img: String = "file://" + File(app.filesDir, "a.png").apply { writeBytes(java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")) })
        = AdvertModel(ad_use = "Y", ad_idx = pos[1].code.toLong(), ad_pos = pos, ad_img = img)
    /**
     * Selects page pos, finds its fragment by the "android:switcher:<pager id>:<pos>" tag, then
     * measures with an exact spec (1 shl 30 is MeasureSpec.EXACTLY) of 720 by 5000 and lays out,
     * so the RecyclerView binds child views without a window; only the laid-out children are
     * returned.
     */
    fun rows(pos: Int): List<View> {
        act.findViewById<ViewPager>(main_view_pager)!!.currentItem = pos; idle()
        val rv = act.supportFragmentManager.findFragmentByTag("android:switcher:$main_view_pager:$pos")!!.view!!.findViewById<RecyclerView>(mediasearch_recycler_view)!!
        rv.measure(1 shl 30 or 720, 1 shl 30 or 5000); rv.layout(0, 0, 720, 5000)
        return List(rv.childCount) { rv.getChildAt(it) }
    }
    /**
     * An empty page shows a single row carrying mediasearch_empty_txt instead of a title, so the
     * fallback lets the empty message be compared like a title.
     */
    fun title(row: View) = (row.findViewById<TextView>(mediasearch_row_title) ?: row.findViewById<TextView>(mediasearch_empty_txt)!!).text.toString()
    /**
     * Expected titles must be passed in sorted order, because the collected titles are sorted
     * before comparing.
     */
    fun assertPage(pos: Int, vararg titles: String) {
        var got = listOf<String>()
        // repeat is inline, so this return leaves assertPage as soon as a match is seen; after 50
        // misses the assertion reports the last list collected.
        repeat(50) { got = rows(pos).map(::title).sorted(); if (got == titles.toList()) return }
        assertEquals(titles.toList(), got)
    }
    /**
     * Returns the dialog so the caller can chain on it or check isShowing after the click.
     */
    fun click(d: Dialog, id: Int) = d.also { it.findViewById<View>(id).performClick(); idle() }
    /**
     * Opens the row menu for the laid-out row titled t and clicks option in the newest dialog;
     * first throws if no row on that page has the title.
     */
    fun more(pos: Int, t: String, option: Int): Dialog {
        rows(pos).first { title(it) == t }.findViewById<View>(mediasearch_row_more_wrap)!!.performClick(); idle()
        return click(ShadowDialog.getLatestDialog(), option)
    }
    /**
     * Each call takes the next recorded start-for-result entry, so the same start is never
     * returned twice.
     */
    fun started() = shadowOf(act).nextStartedActivityForResult
    fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Depth-first list of v and all its descendants, v first.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> List(g.childCount) { views(g.getChildAt(it)) }.flatten() } ?: listOf())
    /**
     * Compares the exact class, so ImageView subclasses and any ImageView that has an id do not
     * count.
     */
    fun image(d: Dialog) = views(d.window!!.decorView).any { it.javaClass == ImageView::class.java && it.id == View.NO_ID }
    /**
     * Rows the resolver returns for uri; a deleted row gives 0.
     */
    fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }
    /**
     * Presses back and returns the close dialog; the !! fails the test if back did not create one.
     */
    fun back() = act.run { onBackPressed(); idle(); mCloseAdDialog!! }

    /**
     * Page 0 lists the saved rows under the ringmaker folder, page 1 music, page 2 ringtones, page
     * 3 notifications and page 4 alarms, as the assertions below show; Mine is both saved and a
     * ringtone, so it appears on pages 0 and 2.
     */
    @Test fun pagesListEachKindAndRowOpensEditor() {
        val saved = "/sdcard/media/audio/ringmaker/Mine.m4a"
        addAudio(true, "Mine", saved, ringtone = true)
        addAudio(false, "Bell", "/system/Bell.ogg", ringtone = true)
        addAudio(false, "Ding", "/system/Ding.ogg", notification = true)
        addAudio(false, "Wake", "/system/Wake.ogg", alarm = true)
        // The 60001 duration is kept on the music page while the 60000 one below is not, so only
        // music longer than exactly that length is listed.
        addAudio(true, "Tune", "/sdcard/Tune.mp3", 60001, music = true)
        // left out: one-minute music, unsupported extension, espeak scratch
        addAudio(true, "Minute", "/sdcard/Minute.mp3", 60000, music = true)
        addAudio(false, "Text", "/system/Text.txt", ringtone = true)
        addAudio(false, "Speech", "/espeak-data/scratch/a.wav", ringtone = true)
        start()
        assertPage(1, "Tune"); assertPage(2, "Bell", "Mine"); assertPage(3, "Ding"); assertPage(4, "Wake"); assertPage(0, "Mine")
        rows(0)[0].performClick(); idle()
        val edit = started()
        assertEquals(listOf(".ui.editor.EditorActivity", "file://$saved", 1, false), listOf(edit.intent.component!!.shortClassName, edit.intent.dataString, edit.requestCode, edit.intent.getBooleanExtra("was_get_content_intent", true)))
        // the editor saved: the save page is searched again and lists each row once
        ctl.pause(); shadowOf(act).receiveResult(edit.intent, Activity.RESULT_OK, Intent()); ctl.resume()
        // Ten idle rounds give the repeated search time to finish before the page is read.
        repeat(10) { idle() }
        // A single "Mine" shows the repeated search replaced the list instead of appending to it.
        assertEquals(listOf("Mine"), rows(0).map(::title))
    }

    /**
     * "beat" matches Alpha through its artist "Beat Co", Beta through its album "Beatbox" and Beat
     * Drop through its title, ignoring case; Gamma matches none of them.
     */
    @Test fun searchFiltersTitleArtistAlbum() {
        addAudio(false, "Alpha", "/a/A.ogg", 90000, ringtone = true, music = true, artist = "Beat Co")
        addAudio(true, "Beta", "/a/B.mp3", 90000, ringtone = true, music = true, album = "Beatbox")
        addAudio(false, "Beat Drop", "/a/C.ogg", 90000, ringtone = true, music = true)
        addAudio(true, "Gamma", "/a/D.mp3", 90000, ringtone = true, music = true)
        start()
        val field = act.findViewById<EditText>(main_search_etxt)!!
        field.setText("beat"); act.findViewById<View>(main_search_btn)!!.performClick()
        assertPage(1, "Alpha", "Beat Drop", "Beta"); assertPage(2, "Alpha", "Beat Drop", "Beta")
        // The surrounding spaces are trimmed, and the IME search action runs the same search as
        // the button.
        field.setText(" gam "); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertPage(2, "Gamma")
        field.setText("zz"); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // With no match the page shows the formatted empty message, the type name plus the
        // appended suffix.
        assertPage(1, s(lbl_empty_medialist, s(type_music) + "이"))
        // the external storage refused, the device's own rows are still listed
        TableProvider.refused = "audio_external"
        field.setText("beat"); field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Only the rows added with false as the first argument remain, so refusing the external
        // table leaves the device's rows listed.
        assertPage(2, "Alpha", "Beat Drop")
    }

    @Test fun moreMenuActions() {
        // A real file, so the delete step can check that the file itself is removed.
        val file = File(app.filesDir, "Bell.ogg").apply { writeText("x") }
        val bell = addAudio(false, "Bell", file.path, ringtone = true)
        val ding = addAudio(false, "Ding", "/n/Ding.ogg", notification = true)
        // Granting the contact permissions lets the contact option go straight to
        // ChooseContactActivity.
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")
        start()
        // Choosing default ringtone closes the menu, shows the saved toast and makes Bell's uri,
        // as returned by addAudio, the system default ringtone.
        assertFalse(more(2, "Bell", dialog_mediasearch_more_default_ringtone).isShowing)
        assertEquals(listOf(s(msg_saved_default_ringtone), bell), listOf(toast(), getActualDefaultRingtoneUri(app, TYPE_RINGTONE)))
        more(3, "Ding", dialog_mediasearch_more_default_notification)
        assertEquals(listOf(s(msg_saved_default_notification), ding), listOf(toast(), getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION)))
        more(2, "Bell", dialog_mediasearch_more_contact)
        val choose = started()
        // The contact chooser is started with Bell's uri as data and request code 2.
        assertEquals(listOf(ChooseContactActivity::class.java.name, bell, 2), listOf(choose.intent.component!!.className, choose.intent.data, choose.requestCode))
        more(2, "Bell", dialog_mediasearch_more_edit)
        assertEquals("file://${file.path}", started().intent.dataString)
        more(2, "Bell", dialog_mediasearch_more_delete)
        val confirm = click(ShadowDialog.getLatestDialog(), dialog_delete_yes)
        // After confirming, the dialog is closed, the file is gone and the row no longer exists in
        // the provider.
        assertEquals(listOf(false, false, 0), listOf(confirm.isShowing, file.exists(), count(bell)))
        assertPage(2, s(lbl_empty_medialist, s(type_ringtone) + "가"))
        // a menu shown again after closing still answers
        val again = MediaSearchMoreDialog(act).apply { setMedia(MediaModel(data = file.path)) }
        // Showing the same dialog object twice checks that the second showing still handles a
        // click.
        repeat(2) { again.showDialog(); click(again, dialog_mediasearch_more_edit); assertEquals("file://${file.path}", started().intent.dataString) }
    }

    @Test fun deleteRefusedOrFailing() {
        // No file exists at this path, so deleting the file cannot succeed.
        val gone = addAudio(false, "Gone", "/r/Gone.ogg", ringtone = true)
        start()
        more(2, "Gone", dialog_mediasearch_more_delete)
        // Answering no closes the confirm dialog and leaves the row in place.
        assertEquals(listOf(false, 1), listOf(click(ShadowDialog.getLatestDialog(), dialog_delete_no).isShowing, count(gone)))
        more(2, "Gone", dialog_mediasearch_more_delete)
        val confirm = click(ShadowDialog.getLatestDialog(), dialog_delete_yes)
        // Answering yes closes the dialog and removes the row, yet the error toast is shown.
        assertEquals(listOf(false, s(err_media_delete), 0), listOf(confirm.isShowing, toast(), count(gone)))
    }

    @Test fun defaultRingtoneAsksWriteSettings() {
        val bell = addAudio(false, "Bell", "/r/Bell.ogg", ringtone = true)
        // Sets the WRITE_SETTINGS app op for this app's uid.
        fun allow(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(OPSTR_WRITE_SETTINGS, myUid(), app.packageName, mode)
        allow(MODE_ERRORED); start(); more(2, "Bell", dialog_mediasearch_more_default_ringtone)
        val ask = started()
        // Without the op, choosing default ringtone starts the write-settings screen with request
        // code 3 and shows no toast yet.
        assertEquals(listOf("android.settings.action.MANAGE_WRITE_SETTINGS", 3, null), listOf(ask.intent.action, ask.requestCode, toast()))
        // Even a canceled result retries the save once the op is allowed, which gives the saved
        // toast and the new default below.
        allow(MODE_ALLOWED); shadowOf(act).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(s(msg_saved_default_ringtone), bell), listOf(toast(), getActualDefaultRingtoneUri(app, TYPE_RINGTONE)))
    }

    @Test fun backShowsCloseDialog() {
        start()
        val plain = back()
        // With no advert rows, back shows a dialog carrying the close message.
        assertTrue(views(plain.window!!.decorView).any { (it as? TextView)?.text == s(msg_close) })
        plain.getButton(BUTTON_NEGATIVE).performClick(); idle()
        // The negative button dismisses the dialog and keeps the activity running.
        assertEquals(listOf(false, false), listOf(plain.isShowing, act.isFinishing))
        DbManager().insertAdvertAll(listOf(advert("_7_")))
        val ad = back()
        // With a "_7_" row, the close dialog holds an image and ad_c_time is set within two
        // seconds of now.
        assertEquals(listOf(true, true), listOf(image(ad), now() - prefs.getLong("ad_c_time", 0) in 0..2))
        ad.getButton(BUTTON_POSITIVE).performClick(); idle()
        assertTrue(act.isFinishing)
    }

    @Test fun introAdvertOnStart() {
        // "_6_" feeds the intro dialog and "_7_" the close dialog, as the tests in this class
        // show.
        DbManager().insertAdvertAll(listOf(advert("_6_"), advert("_7_")))
        start()
        val intro = act.mIntroAdDialog!!
        // The intro dialog shows an image and records ad_i_time within two seconds of now.
        assertEquals(listOf(true, true, true), listOf(intro.isShowing, image(intro), now() - prefs.getLong("ad_i_time", 0) in 0..2))
        // Clicking the first clickable LinearLayout in the intro dialog dismisses it.
        views(intro.window!!.decorView).first { it is LinearLayout && it.hasOnClickListeners() }.performClick()
        assertFalse(intro.isShowing)
        // Waits up to 100 idle rounds for the MainActivity log line that marks the close advert's
        // image as loaded; the inline return skips the failure below.
        repeat(100) { if (ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("showCloseAd onResourceReady") }) return; idle() }
        fail("close advert image not fetched")
    }

    @Test fun advertIntervalImageAndNetworkRules() {
        DbManager().insertAdvertAll(listOf(advert("_6_"), advert("_7_")))
        val last = now()
        // Shows the close dialog, dismisses it with the negative button and reports whether it
        // held an image.
        fun closeAd() = back().also { it.getButton(BUTTON_NEGATIVE).performClick() }.let(::image)
        put("ad_i_interval" to 3600, "ad_i_time" to last, "ad_c_interval" to 3600, "ad_c_time" to last); start()
        // With both times equal to now and one-hour intervals, no intro dialog is built, the close
        // dialog has no image and neither stored time changes.
        assertEquals(listOf(null, false, last, last), listOf(act.mIntroAdDialog, closeAd(), prefs.getLong("ad_i_time", 0), prefs.getLong("ad_c_time", 0)))
        // Moving both times back 3601 seconds, one past the 3600 interval, lets both adverts show.
        put("ad_i_time" to last - 3601, "ad_c_time" to last - 3601); start()
        assertEquals(listOf(true, true), listOf(act.mIntroAdDialog != null, closeAd()))
        // The intro advert now has an empty image, and the intervals are 0.
        DbManager().insertAdvertAll(listOf(advert("_6_", ""), advert("_7_"))); put("ad_i_interval" to 0, "ad_c_interval" to 0)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null); start()
        // With no active network as well, no intro dialog is built and the close dialog has no
        // image.
        assertEquals(listOf(null, false), listOf(act.mIntroAdDialog, closeAd()))
    }

    @Test fun getContentReturnsEditorResult() {
        addAudio(true, "Mine", "/sdcard/media/audio/ringmaker/Mine.m4a")
        // Launching with GET_CONTENT for audio is what sets was_get_content_intent to true on the
        // editor intent.
        start(Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").setClass(app, MainActivity::class.java))
        assertPage(0, "Mine"); rows(0)[0].performClick(); idle()
        val edit = started()
        val saved = Intent().setData(Uri.parse("content://media/external/audio/media/9"))
        shadowOf(act).receiveResult(edit.intent, Activity.RESULT_OK, saved)
        // The editor's OK result and its data become this activity's result, and the activity
        // finishes.
        assertEquals(listOf(true, Activity.RESULT_OK, saved.data, true), listOf(edit.intent.getBooleanExtra("was_get_content_intent", false),
            shadowOf(act).resultCode, shadowOf(act).resultIntent.data, act.isFinishing))
    }
}
