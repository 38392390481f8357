/*
 * Robolectric tests of WebActivity opened with url and title extras: the title is shown, the URL
 * is loaded with a t parameter of digits added, joined with ? or with & when the URL already has a
 * query, and the back image finishes the activity. A failed request leaves the page alone unless
 * it is for the main frame, in which case "error" data is loaded.
 */
package com.bravivio.maker.colorring.ui.web

import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.bravivio.maker.colorring.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    private fun open(url: String, title: String): WebActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("url", url).putExtra("title", title)
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    /**
     * The last URL the shadow WebView recorded as loaded.
     */
    private fun loaded(web: WebActivity) = shadowOf(web.findViewById<WebView>(R.id.web_webview)).lastLoadedUrl

    @Test
    fun showsTitleLoadsFreshUrlAndBackCloses() {
        val web = open("file:///android_asset/guide.html", "Guide")
        assertEquals("Guide", web.findViewById<TextView>(R.id.web_name_txt)!!.text.toString())
        assertTrue(loaded(web), loaded(web).matches(Regex("file:///android_asset/guide\\.html\\?t=\\d+")))
        web.findViewById<View>(R.id.web_back_img)!!.performClick()
        assertTrue(web.isFinishing)

        val withQuery = open("http://example.com/p?id=1", "Event")
        assertTrue(loaded(withQuery), loaded(withQuery).matches(Regex("http://example\\.com/p\\?id=1&t=\\d+")))

        // an image failing leaves the page shown; the page itself failing shows the error
        val view = withQuery.findViewById<WebView>(R.id.web_webview)
        // Builds a WebResourceRequest with a dynamic proxy that answers only isForMainFrame and
        // returns null for every other method, then reports it to the activity's client with a
        // null error.
        fun fail(mainFrame: Boolean) = shadowOf(view).webViewClient.onReceivedError(view, Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "isForMainFrame") mainFrame else null } as WebResourceRequest, null)
        fail(false)
        // A failure outside the main frame loads no replacement data.
        assertNull(shadowOf(view).lastLoadData)
        fail(true)
        // A main-frame failure loads the data "error".
        assertEquals("error", shadowOf(view).lastLoadData.data)
    }
}
