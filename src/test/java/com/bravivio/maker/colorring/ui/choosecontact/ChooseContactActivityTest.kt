/*
 * Drives ChooseContactActivity against the in-memory contacts table. Each filter key is typed into
 * the search field, the RecyclerView is measured and laid out by hand, and the attached rows are
 * read back. The test checks the single placeholder row on an empty list, the order Kim, Lee,
 * Park, and a filter that leaves no match. It also checks that tapping a row writes the activity's
 * data uri into that contact's custom_ringtone, shows a toast and finishes.
 */
package com.bravivio.maker.colorring.ui.choosecontact

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.Contacts
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.TableProvider.Companion.addContact
import com.bravivio.maker.colorring.TableProvider.Companion.install
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ChooseContactActivityTest {
    @Test fun listsFiltersAndGivesTheRingtoneToTheTappedContact() {
        install()
        val app = RuntimeEnvironment.getApplication()
        val tone = Uri.parse("content://media/internal/audio/media/3")
        // The intent data is the uri the tapped contact should receive; no audio row has to exist
        // for it.
        val ctl = Robolectric.buildActivity(ChooseContactActivity::class.java, Intent(app, ChooseContactActivity::class.java).setData(tone)).setup()
        fun rows(key: String): List<View> {
            // The looper is drained after typing so that filtering posted by the text change has
            // run before rows are read.
            ctl.get().findViewById<EditText>(R.id.choosecontact_search_filter)!!.setText(key); ShadowLooper.idleMainLooper()
            val rv = ctl.get().findViewById<RecyclerView>(R.id.choosecontact_recycler_view)!!
            // 1 shl 30 is MeasureSpec.EXACTLY, so the list is sized at exactly 720 × 3000 px, tall
            // enough for every row to attach as a child.
            rv.measure(1 shl 30 or 720, 1 shl 30 or 3000); rv.layout(0, 0, 720, 3000)
            return List(rv.childCount) { rv.getChildAt(it) }
        }
        // Rows without a name view, such as the empty placeholder, fall back to their first child
        // TextView.
        fun names(key: String) = rows(key).map { (it.findViewById<TextView>(R.id.choosecontact_row_name) ?: (it as ViewGroup).getChildAt(0) as TextView).text.toString() }
        val empty = listOf(app.getString(R.string.lbl_empty_contact))
        assertEquals(empty, names(""))
        addContact("Park"); val lee = addContact("Lee"); addContact("Kim", starred = true)
        assertEquals(listOf("Kim", "Lee", "Park"), names(""))
        assertEquals(empty, names("zz"))
        // single() also asserts that "le" leaves exactly one row, Lee.
        rows("le").single().performClick(); ShadowLooper.idleMainLooper()
        val uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "$lee")
        assertEquals(tone.toString(), app.contentResolver.query(uri, arrayOf(Contacts.CUSTOM_RINGTONE), null, null, null)!!.use { it.moveToFirst(); it.getString(0) })
        assertEquals(app.getString(R.string.msg_success_contact_ringtone, "Lee"), ShadowToast.getTextOfLatestToast())
        assertTrue(ctl.get().isFinishing)
        ctl.destroy()
    }
}
