/*
 * Runs TWXWebView inside the example host under Robolectric and checks, through its shadow, what
 * reaches the host when the WebView's clients are driven by hand. Each test gets a fresh activity
 * whose view has the recording listener and callback below attached. Every hook appends a tagged
 * string to events, and assertions compare the whole list, order included. Client methods are
 * called directly instead of loading real pages, and idle() runs queued main-looper tasks before
 * events the view hands over later are checked. The tests cover settings, local file serving,
 * analytics, windows, load and title events, errors, links, custom variables, touch handling,
 * downloads and browser features.
 */
package com.allalin.pageslibrary.views.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import com.allalin.pageslibrary.ExampleHostActivity
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

import java.io.File
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TWXWebViewTest {

    /**
     * setup() runs the host's onCreate, so activity.webView exists and has already loaded
     * content/index.html before any test starts. JUnit builds a new instance per test, so this
     * activity and every field below are fresh each time.
     */
    private val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
    /**
     * Every listener and callback hook appends a tagged entry here; assertions compare whole
     * lists, so both order and count matter.
     */
    private val events = ArrayList<String>()
    /**
     * What onSetCustomVariable returns; the custom-variable test flips it to reach both the
     * complete and the fail answer.
     */
    private var setAnswer = true

    /**
     * Entries start with "listener" so they can be told apart from the callback's "callback"
     * entries for the same event.
     */
    private val listener = object : TWXWebViewListener {
        override fun onStartLoading() { events.add("listener started") }
        override fun onFinishedLoading() { events.add("listener finished") }
        override fun onError(error: String) { events.add("listener error $error") }
        override fun onSetCustomVariable(uri: Uri): Boolean { events.add("set $uri"); return setAnswer }
        override fun onGetCustomVariable(uri: Uri) { events.add("get $uri") }
        override fun onReceivedTitle(title: String) { events.add("listener title $title") }
    }

    /**
     * Claims every link and every new window by returning true, and tags its entries by hook.
     */
    private val callback = object : TWXWebView.TWXCallbackWebView {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean { events.add("override $url"); return true }
        override fun onStartLoading() { events.add("callback started") }
        override fun onFinishedLoading() { events.add("callback finished") }
        override fun onError(error: String?) { events.add("callback error $error") }
        override fun onReceivedTitle(title: String?) { events.add("callback title $title") }
        override fun onCloseWindow() { events.add("close") }
        override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean { events.add("create"); return true }
        override fun registerWebLinkAnalyticEvent(uri: Uri) { events.add("link $uri") }
    }

    /**
     * Swaps the host's own listener for the recording one and adds the callback, so the activity's
     * view reports to both.
     */
    private val webView = activity.webView.also { it.twxWebViewListener = listener; it.webViewCallback = callback }
    /**
     * These getters re-read the shadow on each use, picking up whatever client the view has set;
     * the !! fails fast when no chrome client is set.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient!!
    private val lastLoadedUrl get() = shadowOf(webView).lastLoadedUrl

    /**
     * Runs tasks queued on the main looper; tests call it before checking events the view hands
     * over later.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A minimal main-frame GET with no headers, enough for the client's override and intercept
     * methods.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Body text the client serves for url, or null when it returns no response or a response with
     * no data.
     */
    private fun served(url: String) = client.shouldInterceptRequest(webView, request(url))?.data?.reader()?.readText()

    @Test
    @Config(shadows = [DebuggingShadowWebView::class])
    fun hostGetsSettingsClientsAndJavaScriptInterface() {
        // The static flag starts out set by the host's view, built before the app was marked
        // debuggable; a view built after setting FLAG_DEBUGGABLE turns debugging on.
        assertEquals(false, DebuggingShadowWebView.debuggingEnabled)
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        TWXWebView(activity, listener, "content")
        assertEquals(true, DebuggingShadowWebView.debuggingEnabled)

        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // With plain file access off, local pages are reached through the asset URLs checked in
        // the next test.
        assertFalse(webView.settings.allowFileAccess)
        assertTrue(client != null && shadowOf(webView).webChromeClient != null)
        // Pages reach native code through the interface registered under the name App.
        assertTrue(shadowOf(webView).getJavascriptInterface("App") is TWXWebView.WebViewJavaScriptInterface)

        // A plain Activity doesn't implement TWXGeoPermissionListener, so the constructor throws.
        val plainActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val error = assertThrows(RuntimeException::class.java) {
            TWXWebView(plainActivity, listener, "content")
        }
        assertEquals("Activity should implement the GeoLocationListener", error.message)
    }

    @Test
    fun localPagesAndTheirResourcesAreServedFromTheContentFolder() {
        val content = File(activity.filesDir, "content")
        // Builds content/book/chapter with the page and near.png beside it, and far.png one folder
        // up.
        File(content, "book/chapter").mkdirs()
        File(content, "book/chapter/page.html").writeText("<img src=\"near.png\"><img src=\"far.png\">")
        File(content, "book/chapter/near.png").writeText("near")
        File(content, "book/far.png").writeText("far")

        // A file URI under the content folder is rewritten to an asset URL whose path is the part
        // after content, percent-encoded as one segment: /book/chapter/page.html becomes
        // %2Fbook%2Fchapter%2Fpage.html.
        webView.loadUrl(File(content, "book/chapter/page.html").toURI().toString())
        val url = lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/allalin/%2Fbook%2Fchapter%2Fpage.html", url)

        assertEquals("<img src=\"near.png\"><img src=\"far.png\">", served(url))
        // A bare name is expected to resolve from the loaded page: near.png from its own folder
        // and far.png from the folder above, with the ?v=2 query ignored. An absent file serves
        // nothing.
        assertEquals("near", served("https://appassets.androidplatform.net/allalin/near.png"))
        assertEquals("far", served("https://appassets.androidplatform.net/allalin/far.png?v=2"))
        assertNull(served("https://appassets.androidplatform.net/allalin/missing.png"))
    }

    @Test
    fun movieAnalyticsReachTheCallerOnceWithThePageTitle() {
        // This constructor takes an analytics callback in place of a listener.
        val movieView = TWXWebView(activity, object : TWXCallbackAnalyticEvent {
            override fun registerAnalyticEvent(title: String?) {
                events.add("movie $title")
            }
        }, "content")
        val url = "https://example.com/movie.html?autoplay=0"
        movieView.loadUrl(url)
        // Finishing the page is expected to inject a script that calls App.sendMovieAnalytics.
        shadowOf(movieView).webViewClient.onPageFinished(movieView, url)
        assertTrue(shadowOf(movieView).lastLoadedUrl.contains("App.sendMovieAnalytics();"))

        val app = shadowOf(movieView).getJavascriptInterface("App") as TWXWebView.WebViewJavaScriptInterface
        // Called twice, the interface reports only one event, carrying the loaded URL as its title
        // here.
        app.sendMovieAnalytics()
        app.sendMovieAnalytics()
        assertEquals(listOf("movie $url"), events)
    }

    @Test
    fun newAndClosedWindowsReachTheCallback() {
        // The chrome client returns the callback's answer for new windows and forwards closing.
        assertTrue(chromeClient.onCreateWindow(webView, false, true, Message.obtain()))
        chromeClient.onCloseWindow(webView)
        assertEquals(listOf("create", "close"), events)
    }

    @Test
    fun pageLoadsAndTitlesReachTheListeners() {
        val loaded = ArrayList<String>()
        // Each load gets its own WebviewListener.
        for (name in listOf("a", "b")) {
            webView.loadUrl("https://example.com/$name.html", object : TWXWebView.WebviewListener() {
                override fun onPageLoaded() { loaded.add(name) }
            })
        }
        // Finishing a twice and then b fires each per-load listener once, in load order, while the
        // general listener and callback see all three finishes.
        client.onPageStarted(webView, "https://example.com/a.html", null)
        for (name in listOf("a", "a", "b")) {
            client.onPageFinished(webView, "https://example.com/$name.html")
        }
        chromeClient.onReceivedTitle(webView, "Chapter 1")
        idle()

        assertEquals(listOf("a", "b"), loaded)
        // The interface's shared titleName tracks the view's title.
        assertEquals(webView.title, TWXWebView.WebViewJavaScriptInterface.titleName)
        // For each event the listener comes before the callback.
        assertEquals(listOf("listener started", "callback started") + List(3) { listOf("listener finished", "callback finished") }.flatten()
                + listOf("listener title Chapter 1", "callback title Chapter 1"), events)
    }

    @Test
    fun errorsReachTheListenersWithTheirKind() {
        // A load error reaches both, formatted as code, colon and description: ERROR_HOST_LOOKUP
        // with net::ERR_NAME_NOT_RESOLVED gives -2: net::ERR_NAME_NOT_RESOLVED.
        client.onReceivedError(webView, request("https://example.com/"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        idle()
        assertEquals(listOf("listener error -2: net::ERR_NAME_NOT_RESOLVED", "callback error -2: net::ERR_NAME_NOT_RESOLVED"), events)

        events.clear()
        // Each SSL kind maps to its own message; mapOf keeps insertion order, so the expected list
        // matches the order in which the errors are sent.
        val kinds = mapOf(SslError.SSL_EXPIRED to "The certificate has expired.",
                SslError.SSL_NOTYETVALID to "The certificate is not yet valid.",
                SslError.SSL_IDMISMATCH to "The certificate Hostname mismatch.",
                SslError.SSL_UNTRUSTED to "The certificate authority is not trusted.",
                SslError.SSL_INVALID to "SSL Certificate error.")
        val certificate = SslCertificate("example.com", "Example CA", Date(), Date())
        for (kind in kinds.keys) {
            // SSL errors reach only the callback, as the message followed by the kind in
            // parentheses, so SSL_EXPIRED gives The certificate has expired. (1).
            client.onReceivedSslError(webView, object : SslErrorHandler() {}, SslError(kind, certificate, "https://example.com/"))
        }
        assertEquals(kinds.map { (kind, message) -> "callback error $message ($kind)" }, events)
    }

    @Test
    fun linksGoToTheCallbackAndFinishedAnchorsAreRegistered() {
        // The encoded no-break space %C2%A0 is removed before the URL is logged as a link and then
        // handed to the callback, whose true answer makes the override return true.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/a%C2%A0b.html")))
        // A finished asset URL is registered by its decoded last segment plus fragment:
        // %2Fbook%2Fpage.html#part gives page.html#part.
        client.onPageFinished(webView, "https://appassets.androidplatform.net/allalin/%2Fbook%2Fpage.html#part")
        assertEquals(listOf("link https://example.com/ab.html", "override https://example.com/ab.html", "link page.html#part"), events)

        // With no callback the override returns false, leaving the load to the WebView.
        webView.webViewCallback = null
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/c.html")))
    }

    @Test
    fun customVariablesAreSetAndReadThroughTheListener() {
        // This first link sets the page URL that the get request answers with below; clearing
        // events then drops its link and override entries.
        client.shouldOverrideUrlLoading(webView, request("https://example.com/a.html"))
        events.clear()
        val answers = ArrayList<String>()
        for (answer in listOf(true, false)) {
            setAnswer = answer
            assertTrue(client.shouldOverrideUrlLoading(webView, request("app://tp-set-custom-vars?name=$answer")))
            idle()
            answers.add(lastLoadedUrl)
        }
        // A get asks the listener, then posts back the URL of the earlier link instead of a
        // variable value.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("app://tp-get-custom-vars?name")))
        idle()
        answers.add(lastLoadedUrl)

        assertEquals(listOf("tp-set-complete", "tp-set-fail", "https://example.com/a.html").map {
            "javascript: window.postMessage(\"$it\",\"*\");"
        }, answers)
        assertEquals(listOf("set app://tp-set-custom-vars?name=true", "set app://tp-set-custom-vars?name=false",
                "get app://tp-get-custom-vars?name"), events)
    }

    @Test
    fun touchesStopScrollingParentsFromTakingThemAway() {
        var disallowed = false
        // Records the last answer the view gives its parent about intercepting touches.
        val parent = object : FrameLayout(activity) {
            override fun requestDisallowInterceptTouchEvent(disallow: Boolean) { disallowed = disallow }
        }
        val view = TWXWebView(activity, listener, "content")
        parent.addView(view)
        val start = SystemClock.uptimeMillis()
        // Sends one event timed after milliseconds past the shared start time and returns the
        // view's answer.
        fun touch(action: Int, after: Long, x: Float, y: Float): Boolean {
            return view.onTouchEvent(MotionEvent.obtain(start, start + after, action, x, y, 0))
        }

        // Holding 300 ms at more than touchArea from the press leaves the parent free; coming back
        // within 10 px at 400 ms disallows interception.
        touch(MotionEvent.ACTION_DOWN, 0, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 300, 100f, 100f + view.touchArea + 10)
        assertFalse("held outside the touch area", disallowed)
        touch(MotionEvent.ACTION_MOVE, 400, 110f, 110f)
        assertTrue("held inside the touch area", disallowed)
        touch(MotionEvent.ACTION_UP, 450, 110f, 110f)
        // The flag is reset so only the next press can set it; a press 250 ms after releasing a
        // held one disallows again.
        disallowed = false
        touch(MotionEvent.ACTION_DOWN, 700, 400f, 400f)
        assertTrue("second press soon after a held one", disallowed)

        disallowed = false
        // With interaction allowed, a press disallows even long after the last one.
        view.setAllowInteraction(true)
        touch(MotionEvent.ACTION_DOWN, 2000, 400f, 400f)
        assertTrue("interaction allowed", disallowed)

        // With both interaction and scrolling off, a move is neither handled nor intercepted.
        view.setAllowInteraction(false)
        view.isAllowScroll = false
        assertFalse(touch(MotionEvent.ACTION_MOVE, 2100, 400f, 500f))
        assertFalse(view.onInterceptTouchEvent(MotionEvent.obtain(start, start + 2100, MotionEvent.ACTION_MOVE, 400f, 500f, 0)))
    }

    @Test
    fun downloadsOpenInAnotherAppAndUnloadThePage() {
        val url = "https://example.com/book.pdf"
        // A download opens the URL in another app via ACTION_VIEW and unloads the page to
        // about:blank.
        webView.onDownloadStart(url, "agent", "attachment", "application/pdf", 10)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
        assertEquals("about:blank", lastLoadedUrl)

        // Loading a page first shows that the second download blanks it again.
        webView.loadUrl("https://example.com/")
        // Makes starting an activity fail when no app handles the intent; the view then shows the
        // not-available toast.
        shadowOf(activity.application).checkActivities(true)
        webView.onDownloadStart(url, "agent", "attachment", "application/pdf", 10)
        assertEquals(activity.getString(R.string.error_download_not_available), ShadowToast.getTextOfLatestToast())
        assertEquals("about:blank", lastLoadedUrl)
    }

    @Test
    fun browserFeaturesReachTheHost() {
        // The prompt goes to the host activity, which grants it.
        chromeClient.onGeolocationPermissionsShowPrompt("https://example.com", object : GeolocationPermissions.Callback {
            override fun invoke(origin: String, allow: Boolean, retain: Boolean) { events.add("geo $origin $allow") }
        })
        assertEquals(listOf("geo https://example.com true"), events)

        val debugInfo = activity.findViewById<TextView>(R.id.txt_debug_info)!!
        // Each console message is put in front of the debug text, so the newest comes first:
        // errorwarnlog.
        for ((message, level) in listOf("log" to ConsoleMessage.MessageLevel.LOG, "warn" to ConsoleMessage.MessageLevel.WARNING,
                "error" to ConsoleMessage.MessageLevel.ERROR)) {
            assertTrue(chromeClient.onConsoleMessage(ConsoleMessage(message, "page.html", 1, level)))
        }
        val text = debugInfo.text as Spanned
        assertEquals("errorwarnlog", text.toString())
        // Offsets 0, 5 and 9 are where error, warn and log start, colored red, khaki and black.
        assertEquals(listOf(Color.RED, Color.rgb(240, 230, 140), Color.BLACK),
                listOf(0, 5, 9).map { text.getSpans(it, it + 1, ForegroundColorSpan::class.java).single().foregroundColor })
        (debugInfo.parent as ViewGroup).removeView(debugInfo)
        // With the debug view gone from the layout, messages aren't handled and the call returns
        // false.
        assertFalse(chromeClient.onConsoleMessage(ConsoleMessage("gone", "page.html", 1, ConsoleMessage.MessageLevel.LOG)))

        val progressBar = View(activity)
        // The view set here is what the chrome client returns as its video loading progress view.
        webView.setProgressBar(progressBar)
        assertSame(progressBar, chromeClient.videoLoadingProgressView)

        val shown = ArrayList<Any>()
        // Showing and hiding custom views goes to this listener together with the web view.
        webView.setCustomViewListener(object : TWXWebView.CustomViewListener {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView) { shown.add(view); shown.add(webView) }
            override fun onHideCustomView(webView: WebView) { shown.add(webView) }
        })
        val video = View(activity)
        chromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
        chromeClient.onHideCustomView()
        assertEquals(listOf(video, webView, webView), shown)
    }
}
