package com.allalin.pageslibrary.views.webview

import android.app.Activity
import android.net.Uri
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.allalin.pageslibrary.ExampleHostActivity
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TWXWebViewTest {

    private val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
    private val webView = activity.webView
    private val client get() = shadowOf(webView).webViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient!!
    private val events = ArrayList<String>()

    private val callback = object : TWXWebView.TWXCallbackWebViewImpl() {
        override fun onCloseWindow() {
            events.add("close")
        }
        override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
            events.add("create")
            return true
        }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun served(url: String) = client.shouldInterceptRequest(webView, request(url))?.data?.reader()?.readText()

    @Test
    fun hostGetsSettingsClientsAndJavaScriptInterface() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.allowFileAccess)
        assertTrue(client != null && shadowOf(webView).webChromeClient != null)
        assertTrue(shadowOf(webView).getJavascriptInterface("App") is TWXWebView.WebViewJavaScriptInterface)

        val plainActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val error = assertThrows(RuntimeException::class.java) {
            TWXWebView(plainActivity, object : TWXWebViewListener {
                override fun onFinishedLoading() {}
                override fun onError(error: String) {}
                override fun onSetCustomVariable(uri: Uri) = false
                override fun onGetCustomVariable(uri: Uri) {}
                override fun onReceivedTitle(title: String) {}
            }, "content")
        }
        assertEquals("Activity should implement the GeoLocationListener", error.message)
    }

    @Test
    fun localPagesAndTheirResourcesAreServedFromTheContentFolder() {
        val content = File(activity.filesDir, "content")
        File(content, "book/chapter").mkdirs()
        File(content, "book/chapter/page.html").writeText("<img src=\"near.png\"><img src=\"far.png\">")
        File(content, "book/chapter/near.png").writeText("near")
        File(content, "book/far.png").writeText("far")

        webView.loadUrl(File(content, "book/chapter/page.html").toURI().toString())
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/allalin/%2Fbook%2Fchapter%2Fpage.html", url)

        assertEquals("<img src=\"near.png\"><img src=\"far.png\">", served(url))
        assertEquals("near", served("https://appassets.androidplatform.net/allalin/near.png"))
        assertEquals("far", served("https://appassets.androidplatform.net/allalin/far.png?v=2"))
        assertNull(served("https://appassets.androidplatform.net/allalin/missing.png"))
    }

    @Test
    fun movieAnalyticsReachTheCallerOnceWithThePageTitle() {
        val movieView = TWXWebView(activity, object : TWXCallbackAnalyticEvent {
            override fun registerAnalyticEvent(title: String?) {
                events.add("movie $title")
            }
        }, "content")
        val url = "https://example.com/movie.html?autoplay=0"
        movieView.loadUrl(url)
        shadowOf(movieView).webViewClient.onPageFinished(movieView, url)
        assertTrue(shadowOf(movieView).lastLoadedUrl.contains("App.sendMovieAnalytics();"))

        val app = shadowOf(movieView).getJavascriptInterface("App") as TWXWebView.WebViewJavaScriptInterface
        app.sendMovieAnalytics()
        app.sendMovieAnalytics()
        assertEquals(listOf("movie $url"), events)
    }

    @Test
    fun newAndClosedWindowsReachTheCallback() {
        webView.webViewCallback = callback
        assertTrue(chromeClient.onCreateWindow(webView, false, true, Message.obtain()))
        chromeClient.onCloseWindow(webView)
        assertEquals(listOf("create", "close"), events)
    }
}
