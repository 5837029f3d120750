/*
 * Shows one of three kinds of content in a WebView, chosen by the launching intent's "type" extra:
 * a remote URL, a single image on a black full-screen HTML page, or HTML text fetched through
 * SharedHelper under the "page" extra and wrapped in a styled page. onCreate binds the views,
 * applies the WebView settings and starts the load, then attaches a WebViewClient that sends every
 * navigation through handleExternalUrls and a WebChromeClient that drives the progress bar.
 * handleExternalUrls passes known payment links to openPreferred, which tries the listed apps,
 * then any handler, then a Play Store page. Back presses walk the WebView history before leaving
 * the activity.
 */
package com.lanbetec.customer.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.lanbetec.customer.Helper.SharedHelper
import com.lanbetec.customer.R
import com.lanbetec.customer._base.BaseActivity
import org.json.JSONObject

class WebViewActivity : BaseActivity() {


    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_custom_webview)
        super.onCreate(savedInstanceState)

        progressBar = findViewById(R.id.webview_progress_bar)
        // The bar starts visible and is hidden by onPageFinished, onReceivedError or a progress
        // report of 100.
        progressBar.visibility = View.VISIBLE

        webView = findViewById(R.id.livechatwebview)
        configureWebView()

        loadWebViewContent(intent)

        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the request itself; false lets it load
            // in place.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleExternalUrls(request.url)
            }

            @Deprecated("For old APIs")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleExternalUrls(Uri.parse(url))
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            // Replaces the failed page with the HTML built by showErrorPage, so the user sees the
            // code, description and URL instead of a blank view.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                progressBar.visibility = View.GONE
                showErrorPage(errorCode, description, failingUrl)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // For example, a report of 40 shows the bar at 40, and a report of 100 hides it.
                progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
            }
        }
    }

    private fun configureWebView() {
        val webSettings: WebSettings = webView.settings
        // JavaScript and DOM storage are on for loaded pages; wide viewport plus overview mode fit
        // pages to the screen width, and zoom is pinch-only because the on-screen buttons are
        // hidden.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // With multiple windows off, links that ask for a new window open in this same WebView.
        webSettings.setSupportMultipleWindows(false)

        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    private fun loadWebViewContent(mainIntent: Intent?) {
        if (mainIntent == null) {
            loadErrorContent("No intent provided.")
            return
        }

        val type = mainIntent.getStringExtra("type")

        when {
            // type is nullable; a null or unknown type matches neither branch and falls to the
            // HTML default. Matching ignores case, so "Web_View" also loads the "url" extra.
            type.equals("payment_gateway", ignoreCase = true) ||
                    type.equals("web_view", ignoreCase = true) -> {
                // Load a URL
                val url = mainIntent.getStringExtra("url")
                if (!url.isNullOrEmpty()) {
                    webView.loadUrl(url)
                } else {
                    loadErrorContent("Invalid URL provided.")
                }
            }

            type.equals("image_view", ignoreCase = true) -> {
                // Load image inside HTML
                val imageUrl = mainIntent.getStringExtra("image_url")
                if (!imageUrl.isNullOrEmpty()) {
                    val html = wrapImageContent(imageUrl)
                    // The base URL is null, so the page has no origin of its own and image_url
                    // must be an absolute URL to resolve.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                } else {
                    loadErrorContent("Invalid Image URL provided.")
                }
            }

            else -> {
                // Default: render HTML content
                val page = mainIntent.getStringExtra("page")
                // page may be null; any null or empty result from SharedHelper shows the "No
                // content" error page.
                val htmlContent = SharedHelper.getKey(this, page)
                if (!htmlContent.isNullOrEmpty()) {
                    // The stored text is inserted without escaping, so its markup renders as HTML.
                    val html = wrapHtmlContent(htmlContent)
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                } else {
                    loadErrorContent("No content available to display.")
                }
            }
        }
    }

    // Helper: Wrap HTML content
    private fun wrapHtmlContent(content: String): String {
        // trimIndent removes the shared leading indentation of the template; the body gets 16px
        // padding and readable line height.
        return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <title>Page</title>
            <style>
                body { font-family: Arial, sans-serif; padding: 16px; line-height: 1.6; }
                ul { padding-left: 20px; }
            </style>
        </head>
        <body>$content</body>
        </html>
    """.trimIndent()
    }

    /**
     * Flex centring on a 100vh black body keeps the image centred, and the 100% limits shrink
     * large images to fit the screen without cropping.
     */
    private fun wrapImageContent(imageUrl: String): String {
        return """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style>
                body { margin:0; padding:0; display:flex; justify-content:center; align-items:center; height:100vh; background:#000; }
                img { max-width:100%; max-height:100%; }
            </style>
        </head>
        <body>
            <img src="$imageUrl" alt="Image"/>
        </body>
        </html>
    """.trimIndent()
    }

    /**
     * The error values are interpolated as-is into the markup.
     */
    private fun showErrorPage(errorCode: Int, description: String, failingUrl: String) {
        val errorHtml = """
            <html><body>
            <h2>Page Load Error</h2>
            <p>Error Code: $errorCode</p>
            <p>Description: $description</p>
            <p>URL: $failingUrl</p>
            </body></html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    private fun loadErrorContent(message: String) {
        val errorHtml = "<html><body><h2>Error</h2><p>$message</p></body></html>"
        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    /**
     * Handle external payment / custom-scheme URLs by opening native apps when available.
     * Returns true if the URL has been handled (and will not be loaded inside the WebView).
     */
    private fun handleExternalUrls(uri: Uri): Boolean {
        val urlStr = uri.toString()
        val host = uri.host?.lowercase() ?: ""
        val scheme = uri.scheme

        // PayPal: prefer PayPal app for .me/ and paypal.com links
        if (host.contains("paypal.com") || urlStr.contains("paypal.me/", ignoreCase = true)) {
            val paypalPkgs = listOf("com.paypal.android.p2pmobile")
            if (openPreferred(uri, paypalPkgs)) return true
            // The first matching branch decides the outcome, so a paypal.com URL never reaches the
            // later checks. openPreferred returns true if an app or store page opened; only when
            // every attempt fails does the WebView load the link itself.
            return false
        }

        // Revolut: revolut.me or revolut.com
        if (host.contains("revolut.me") || host.endsWith("revolut.com")) {
            val revolutPkgs = listOf("com.revolut.revolut", "com.revolut.business")
            if (openPreferred(uri, revolutPkgs)) return true
            return false
        }

        // UPI: upi://, gpay.app.goo.gl or Google Pay links
        if (scheme == "upi" || host.contains("gpay.app.goo.gl") || host.contains("pay.google.com")) {
            // Google Wallet first, then Google Pay
            val upiPkgs = listOf("com.google.android.apps.walletnfcrel",
                "com.google.android.apps.nbu.paisa.user")
            if (openPreferred(uri, upiPkgs)) return true
            return false
        }

        // Payoneer: open Payoneer app first
        if (host.contains("payoneer.com")) {
            val payoneerPkgs = listOf("com.payoneer.android")
            if (openPreferred(uri, payoneerPkgs)) return true
            return false
        }

        // Default: web pages load inside the WebView; other schemes try any available app
        if (scheme == "http" || scheme == "https") return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // If no app accepts the URI, startActivity throws, and returning false lets the
            // WebView attempt the load.
            return true
        } catch (e: Exception) {
            // Not handled externally - let the WebView load it
            return false
        }
    }

    /**
     * Try to open `uri` with preferred packages in order. If none installed, fall back to generic
     * intent or open Play Store for the first package if requested.
     */
    private fun openPreferred(uri: Uri, preferredPkgs: List<String>, fallbackToPlayStore: Boolean = true): Boolean {
        // Packages are tried in list order; startActivity throws when a package is not installed
        // or cannot handle the URI, so the loop moves to the next one and the first success
        // returns true.
        for (pkg in preferredPkgs) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    setPackage(pkg)
                    // BROWSABLE limits the match to activities that accept links opened from a
                    // browser.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                return true
            } catch (e: Exception) {
                // try next
            }
        }

        // none of the preferred packages installed, try generic intent
        try {
            // Reached only when no preferred package opened the URI; any installed app that
            // handles it, including a browser, may open it.
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (ignored: Exception) { /* ignore */ }

        // open Play Store for the first preferred package if requested
        if (fallbackToPlayStore && preferredPkgs.isNotEmpty()) {
            val first = preferredPkgs.first()
            try {
                // Only the first package gets a store page, e.g. com.revolut.revolut rather than
                // com.revolut.business for Revolut links.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$first")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (ignored: Exception) { /* no store app */ }
        }

        return false
    }
    override fun onBackPressed() {
        // The isInitialized check keeps a back press from touching webView before onCreate has
        // assigned it.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
            finish()
        }

    }

    override fun getToolbarTitle(): String? {
        // Falls back to "Default Title" when the intent has no page_name extra.
        return intent?.getStringExtra("page_name") ?: "Default Title"
    }
    override fun refreshTokenResponse(tokenObj: JSONObject) {

    }

}
