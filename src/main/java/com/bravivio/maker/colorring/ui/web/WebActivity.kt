/*
 * Shows a titled web page in a WebView; the title and address come from the "title" and "url"
 * intent extras. onCreate checks both extras and adds a cache-busting parameter to the address. It
 * then enables JavaScript and installs MyWebViewClient before loading, so errors on the first load
 * are already handled. The back arrow and the system back key both close the screen.
 */
package com.bravivio.maker.colorring.ui.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.bravivio.maker.colorring.R
import com.bravivio.maker.colorring.helper.Logger
import com.bravivio.maker.colorring.ui.BaseActivity

class WebActivity : BaseActivity<WebContract.View, WebPresenter>(), WebContract.View {

    companion object {
        private const val TAG = "WebActivity"
    }

    /**
     * Supplied to BaseActivity; WebPresenter adds no behavior of its own.
     */
    override var mPresenter = WebPresenter()

    private lateinit var mWebView: WebView

    private var mTitle = ""
    private var mUrl = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Logger.d(TAG, "onCreate()")

        setContentView(R.layout.activity_web)

        mTitle = intent.getStringExtra("title") ?: ""
        mUrl = intent.getStringExtra("url") ?: ""

        // A missing or empty title or address closes the screen before any view is touched, so
        // mWebView is never initialized on this path.
        if (mTitle.isEmpty() || mUrl.isEmpty()) {
            finish()
            return
        }

        // Append a timestamp parameter so the page is not served from cache
        mUrl = if (mUrl.contains("?")) {
            mUrl + "&t=" + System.currentTimeMillis()
        } else {
            mUrl + "?t=" + System.currentTimeMillis()
        }

        Logger.d(TAG, "title : $mTitle")
        Logger.d(TAG, "url : $mUrl")

        mWebView = findViewById(R.id.web_webview)

        val webSettings = mWebView.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.builtInZoomControls = false
        // This is set before loadUrl so that onReceivedError also covers the first page load.
        mWebView.webViewClient = MyWebViewClient()
        try {
            mWebView.loadUrl(mUrl)
        } catch (e: Exception) {
            // If loadUrl throws, the screen closes instead of showing a blank WebView.
            Logger.e(TAG, "loadUrl error", e)
            finish()
        }

        (findViewById<TextView>(R.id.web_name_txt)).text = mTitle

        (findViewById<AppCompatImageView>(R.id.web_back_img)).setOnClickListener {
            finish()
        }
    }

    /**
     * Back closes the activity outright rather than stepping back through the WebView's page
     * history.
     */
    override fun onBackPressed() {
        finish()
    }

    inner class MyWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageFinished : $url")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Logger.d(TAG, "onPageFinished : $url")
        }

        /**
         * This overload receives the request, so it can tell the main frame apart from
         * subresources; the failed page is replaced by the plain text "error".
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Only the page itself failing replaces it; a failed image or script leaves it shown.
            if (request?.isForMainFrame == true) view?.loadData("error", "text/html", "utf-8")
        }
    }

}
