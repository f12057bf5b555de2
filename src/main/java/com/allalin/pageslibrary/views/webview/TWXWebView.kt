/*
 * Hosts local content and web pages in a WebView that serves app files through WebViewAssetLoader,
 * rewriting file: URLs into https asset URLs and walking up parent folders when a relative
 * resource cannot be found. Touch handling decides when parent views are told to stop
 * intercepting: either on every press, or after a press held in place or a quick re-press. Page
 * lifecycle, errors, titles and custom-variable requests are forwarded to optional listeners on
 * the main dispatcher. Construction requires a context implementing TWXGeoPermissionListener, and
 * a file: URL can only be loaded once a repository name is set.
 */
package com.allalin.pageslibrary.views.webview

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader

import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The view is its own DownloadListener, so downloads leave the page and open in an external
 * viewer.
 */
class TWXWebView : WebView, DownloadListener {

    /**
     * Position of the last ACTION_DOWN in view coordinates; it is the centre of the hold area
     * checked in onTouchEvent.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Time of the last down, up or cancel event; null until the first touch.
     */
    private var startTime: Long? = null
    /**
     * Milliseconds within which a new press, following a gesture that disallowed parent
     * interception, disallows again at once.
     */
    var timeBetween = 500
    /**
     * Whether the previous gesture ended with parents told to stop intercepting.
     */
    private var wasRequestDissalow = false
    /**
     * Milliseconds since startTime after which a pointer still inside the hold area disallows
     * parent interception.
     */
    var timeOverArea = 250
    /**
     * Half the side of the square hold area in pixels, set by every constructor to 90dp; at
     * density 2.0 this is 180.
     */
    var touchArea = 0
    private var isRequestDisallow = false
    private var isDrawMode = false
    var isAllowScroll = true
    private var allowInteraction = false
    /**
     * One-shot listeners waiting for the page whose URL they hold; onPageFinished removes and
     * notifies them.
     */
    private val pageListeners: ArrayList<WebviewListener>
    private var progressBar: View? = null
    var webViewCallback: TWXCallbackWebView? = null
    private var fileContentRepositoryName: String? = null
    private var onViewMovieAnalyticEvent: TWXCallbackAnalyticEvent? = null
    var twxWebViewListener: TWXWebViewListener? = null
    private var customViewListener: CustomViewListener? = null
    private var assetLoader: WebViewAssetLoader? = null
    /**
     * Folder of the last local page, relative to the repository and ending in "/", such as
     * "/issue/"; shouldInterceptRequest resolves relative resources against it.
     */
    private var pathFileLocation: String? = null
    /**
     * Last URL seen by shouldOverrideUrlLoading that was not a custom-variable request; it is
     * posted back to the page on tp-get-custom-vars.
     */
    internal var previousCustomUrl: String? = null

    companion object {
        /**
         * Path segment routed to the internal storage handler; generated URLs and buildAssetLoader
         * must use the same value.
         */
        private const val PATH_HANDLE = "allalin"
    }


    /**
     * Checks value against value2 plus or minus valueOver. With startX 100 and touchArea 90, a
     * value of 150 passes (150 <= 190 and 150 >= 10), and 200 fails.
     */
    private fun isBetween(value: Float, value2: Float, valueOver: Float): Boolean {
        return Math.abs(value) <= Math.abs(value2) + valueOver && value >= Math.abs(value2) - valueOver
    }

    /**
     * Inflation constructor; no repository name is set, so init serves the files directory root
     * until setFileContentRepositoryName is called.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        touchArea = Math.floor((90 * context.resources.displayMetrics.density).toDouble()).toInt()
        pageListeners = ArrayList()
        init()
    }

    /**
     * Fields are assigned before init because init passes onViewMovieAnalyticEvent to the
     * JavaScript interface and uses the repository name for the asset loader.
     */
    constructor(context: Context, onViewMovieAnalyticEventListener: TWXCallbackAnalyticEvent, fileContentRepositoryName: String) : super(context, null) {
        this.fileContentRepositoryName = fileContentRepositoryName
        this.onViewMovieAnalyticEvent = onViewMovieAnalyticEventListener
        pageListeners = ArrayList()
        touchArea = Math.floor((90 * context.resources.displayMetrics.density).toDouble()).toInt()
        init()
    }

    /**
     * As above, the listener and repository name must be set before init builds the loader and
     * client.
     */
    constructor(context: Context, twxWebViewListener: TWXWebViewListener, fileContentRepositoryName: String) : super(context, null) {
        this.twxWebViewListener = twxWebViewListener
        this.fileContentRepositoryName = fileContentRepositoryName
        pageListeners = ArrayList()
        touchArea = Math.floor((90 * context.resources.displayMetrics.density).toDouble()).toInt()
        init()
    }

    /**
     * Rebuilds the asset loader so the internal storage handler points at the new repository
     * folder.
     */
    fun setFileContentRepositoryName(fileContentRepositoryName: String) {
        this.fileContentRepositoryName = fileContentRepositoryName
        this.assetLoader = buildAssetLoader(File(context.filesDir, fileContentRepositoryName))
    }

    /**
     * When isDrawMode is on, draws a translucent square over the hold area around the last press:
     * green while parents are disallowed, red otherwise.
     */
    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDrawMode) {
            val paint = Paint()
            if (isRequestDisallow) {
                paint.color = Color.argb(125, 0, 255, 0)
            } else {
                paint.color = Color.argb(125, 255, 0, 0)
            }
            canvas.drawRect(Rect((startX.toInt() - touchArea), (startY.toInt() - touchArea), (startX.toInt() + touchArea), (startY.toInt() + touchArea)), paint)
        }
    }

    /**
     * Without allowInteraction and with scrolling off, move events are never intercepted.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!allowInteraction) {
            if (ev.action == MotionEvent.ACTION_MOVE && !isAllowScroll) {
                return false
            }
            return super.onInterceptTouchEvent(ev)
        } else {
            return super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * With allowInteraction, every press immediately stops parents from intercepting. Otherwise
     * interception stops only after a press is held in place or comes quickly after a disallowed
     * gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
            if (allowInteraction) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    TWXViewHelper.requestDissalowViews(this, true)
                }
            } else {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startX = event.x
                    startY = event.y
                    if (startTime != null) {
                        // Example: a disallowed gesture ends at t=1000 and the next press comes at
                        // t=1300. Since 300 < 500, parents are disallowed at once.
                        if (event.eventTime - startTime!! < timeBetween && wasRequestDissalow) {
                            TWXViewHelper.requestDissalowViews(this, true)
                            isRequestDisallow = true
                        }
                    }
                    startTime = event.eventTime
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    // The state carries over to the next press and is then cleared for the new
                    // gesture.
                    wasRequestDissalow = isRequestDisallow
                    isRequestDisallow = false
                    startTime = event.eventTime
                } else if (event.action == MotionEvent.ACTION_MOVE && !isAllowScroll) {
                    // Returning before super.onTouchEvent keeps the WebView from scrolling on this
                    // move.
                    return false
                }
                // This runs for any action, up included. Example: press at t=0 and move at t=300
                // within 180px of the start; since 300 > 250, parents are disallowed.
                if (startTime != null) {
                    if (event.eventTime - startTime!! > timeOverArea && !isRequestDisallow) {
                        if (isBetween(event.x, startX, touchArea.toFloat()) && isBetween(event.y, startY, touchArea.toFloat())) {
                            TWXViewHelper.requestDissalowViews(this, true)
                            isRequestDisallow = true
                        }
                    }
                }
            }
        return super.onTouchEvent(event)
    }

    fun setAllowInteraction(allowInteraction: Boolean) {
        this.allowInteraction = allowInteraction
    }

    /**
     * Returned by the chrome client as the view shown while a video loads.
     */
    fun setProgressBar(progressBar: View?) {
        this.progressBar = progressBar
    }

    override fun loadUrl(url: String) {
        var url = url
        if (url.contains("file:/")) {
            if (url.contains(fileContentRepositoryName!!)) {
                url =  url.substring(url.indexOf(fileContentRepositoryName!!) + fileContentRepositoryName!!.length, url.length)
                this.pathFileLocation = url.substring(0, url.lastIndexOf("/") + 1)
            }
            // appendPath encodes the whole path as one segment, so its slashes become %2F, and
            // relative links in the page resolve directly under the handler root.
            url = generateWebViewAssetLoaderUrl("https", PATH_HANDLE, url).toString()
        }

        super.loadUrl(url)
    }

    /**
     * Builds an https URL on the asset loader's default host, placing pathHandle and the encoded
     * filePath as two segments.
     */
    private fun generateWebViewAssetLoaderUrl(scheme: String, pathHandle: String, filePath: String): Uri {
        return Uri.Builder()
            .scheme(scheme)
            .authority("appassets.androidplatform.net")
            .appendPath(pathHandle)
            .appendPath(filePath)
            .build()
    }

    /**
     * Loads without the file: rewriting. The listener fires only if onPageFinished reports exactly
     * this URL string.
     */
    fun loadUrl(url: String, listener: WebviewListener) {
        listener.url = url
        pageListeners.add(listener)
        super.loadUrl(url)
    }

    fun setCustomViewListener(customViewListener: CustomViewListener?) {
        this.customViewListener = customViewListener
    }

    fun unloadWebview() {
        // Goes through the overriding loadUrl, which leaves the URL unchanged because it has no
        // "file:/".
        this.loadUrl("about:blank")
    }

    /**
     * Maps /assets/ to app assets, /res/ to app resources and the handler segment to dir in
     * internal storage.
     */
    private fun buildAssetLoader(dir: File): WebViewAssetLoader {
        return WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .addPathHandler("/res/", WebViewAssetLoader.ResourcesPathHandler(context))
            .addPathHandler("/$PATH_HANDLE/", WebViewAssetLoader.InternalStoragePathHandler(context, dir))
            .build()
    }

    private fun init() {
        // A context that does not implement TWXGeoPermissionListener makes construction throw.
        if (context is TWXGeoPermissionListener) {
            var twixlDirectory: File? = null
            if(fileContentRepositoryName != null) {
                twixlDirectory= File(this.context.filesDir, fileContentRepositoryName)
            } else {
                twixlDirectory= File(this.context.filesDir, "")
            }
            this.assetLoader = buildAssetLoader(twixlDirectory)
            this.webViewClient = object : WebViewClient() {
                // Stays false until this client's first onPageFinished; it is passed as the extern
                // flag of shouldOverrideUrlLoading.
                private var mLoaded: Boolean = false
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Listeners are called on the main dispatcher, not inline in the WebView
                    // callback.
                    CoroutineScope(Dispatchers.Main).launch {
                        twxWebViewListener?.onStartLoading()
                        if (webViewCallback != null) {
                            webViewCallback!!.onStartLoading()
                        }
                    }
                }

                override fun onPageFinished(view: WebView, url: String) {
                    mLoaded = true
                    // Stored in a companion field, so the value is shared by every instance and
                    // comes from the most recently finished page.
                    WebViewJavaScriptInterface.titleName = view.title

                    // Attaches a listener to the first video element that calls the "App"
                    // interface when playback starts.
                    if (url.contains("autoplay=0")) {
                        view.loadUrl("javascript:(function() { " +
                                "document.getElementsByTagName('video')[0].addEventListener('playing', function () {\n" +
                                "  App.sendMovieAnalytics();\n" +
                                "}); " +
                                "})()")
                    }

                    // The last path segment is decoded, so "…/allalin/%2Fissue%2Fpage.html#p2"
                    // reports "page.html#p2".
                    if(url.contains("#")) {
                        val dynamicUrl: String = url.replace("%2F","/")
                        val url: String = dynamicUrl.substring(dynamicUrl.lastIndexOf("/") + 1, dynamicUrl.length)
                        webViewCallback?.registerWebLinkAnalyticEvent(Uri.parse(url))
                    }
                    super.onPageFinished(view, url)

                    // Remove listener
                    var i = pageListeners.size - 1
                    if (i >= 0) {
                        do {
                            val pageLoadedListener = pageListeners[i--]
                            if (pageLoadedListener.url == url) {
                                pageListeners.remove(pageLoadedListener)
                                pageLoadedListener.onPageLoaded()
                            }
                        } while (i >= 0)
                    }

                    CoroutineScope(Dispatchers.Main).launch {
                        twxWebViewListener?.onFinishedLoading()
                        if (webViewCallback != null) {
                            webViewCallback!!.onFinishedLoading()
                        }
                    }
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    CoroutineScope(Dispatchers.Main).launch {
                        twxWebViewListener?.onError(error.getErrorCode().toString() + ": " + error.description)
                        if (webViewCallback != null) {
                            webViewCallback!!.onError(error.getErrorCode().toString() + ": " + error.description)
                        }
                    }
                }

                // Errors are reported only to webViewCallback; super then applies the default
                // handling, which cancels the load.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    val message: String
                    when (error.primaryError) {
                        SslError.SSL_NOTYETVALID -> message = "The certificate is not yet valid."
                        SslError.SSL_EXPIRED -> message = "The certificate has expired."
                        SslError.SSL_IDMISMATCH -> message = "The certificate Hostname mismatch."
                        SslError.SSL_UNTRUSTED -> message = "The certificate authority is not trusted."
                        else -> message = "SSL Certificate error."
                    }

                    if (webViewCallback != null) {
                        webViewCallback!!.onError("$message (" + error.primaryError + ")")
                    }

                    super.onReceivedSslError(view, handler, error)
                }

                // Custom-variable requests are answered by posting a message to the page and
                // always return true, so the page never navigates to them.
                @TargetApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.toString().contains("tp-set-custom-vars")) {
                        CoroutineScope(Dispatchers.Main).launch {
                            if (twxWebViewListener != null) {
                                val response = twxWebViewListener!!.onSetCustomVariable(request.url)
                                if (response) {
                                    // The page receives "tp-set-complete" or "tp-set-fail"
                                    // depending on what the listener returns.
                                    String.format("javascript: window.postMessage(\"%s\",\"*\");", "tp-set-complete").run {
                                        view.loadUrl(this)
                                    }
                                } else {
                                    String.format("javascript: window.postMessage(\"%s\",\"*\");", "tp-set-fail").run {
                                        view.loadUrl(this)
                                    }
                                }
                            }
                        }
                        return true
                    }

                    if (request.url.toString().contains("tp-get-custom-vars")) {
                        CoroutineScope(Dispatchers.Main).launch {
                            if (twxWebViewListener != null) {
                                twxWebViewListener!!.onGetCustomVariable(request.url)
                                if (previousCustomUrl != null) {
                                    // Posts the last ordinary URL; nothing is posted when none has
                                    // been seen yet.
                                    String.format("javascript: window.postMessage(\"%s\",\"*\");", previousCustomUrl).run {
                                        view.loadUrl(this)
                                    }
                                }
                            }
                        }
                        return true
                    }

                    // Recorded after the custom-variable checks, so those requests never replace
                    // it.
                    previousCustomUrl = request.url.toString()

                    if (webViewCallback != null) {
                        // Removes encoded non-breaking spaces before reporting and delegating;
                        // without a callback the WebView loads the URL itself.
                        val dynamicUrl: String = request.url.toString().replace("%C2%A0","")
                        webViewCallback!!.registerWebLinkAnalyticEvent(Uri.parse(dynamicUrl))
                        return webViewCallback!!.shouldOverrideUrlLoading(view, dynamicUrl, mLoaded)
                    }
                    return false
                }

                // Relative resources in an encoded page resolve to the handler root. For example,
                // "img.png" becomes "/allalin/img.png", which the loader may not find; the loop
                // then retries the request under each parent of pathFileLocation.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val url = request!!.getUrl()
                    var response = if (assetLoader == null) null else assetLoader!!.shouldInterceptRequest(url)
                    try {
                        if (url.toString().contains("appassets.androidplatform.net") && (response == null || response.getData() == null)) {
                            var path = pathFileLocation
                            // First folder of the page path, such as "issue" for "/issue/"; the
                            // walk stops once the path no longer contains it.
                            val rootPathLocationSegment = Uri.parse(path).pathSegments.get(0) //Root Segment
                            // Walk up the parent folders of the loaded page until the resource is found
                            while (response == null || response.getData() == null) {
                                val pathSegment = request.getUrl().getPath()
                                // The decoded path minus the handler prefix, for example
                                // "img.png"; query strings are dropped before the retry.
                                val endPath = pathSegment!!.replace("/$PATH_HANDLE/", "")
                                val webViewAssetLoaderUrl = generateWebViewAssetLoaderUrl("https", PATH_HANDLE, path!! + endPath.split("?")[0])
                                // Missing favicons give null at once, without walking further.
                                if (webViewAssetLoaderUrl.toString().contains("favicon.ico")) {
                                    return null
                                }
                                response = if (assetLoader == null) null else assetLoader!!.shouldInterceptRequest(webViewAssetLoaderUrl)

                                // Strips the last folder: "/issue/sub/" becomes "/issue/", and
                                // "/issue/" becomes "/", which ends the walk.
                                val lastIndex = path.lastIndexOf("/", path.length - 2)
                                path = path.substring(0, lastIndex + 1)

                                if (response != null && response.getData() != null) {
                                    return response
                                } else {
                                    if (!path.contains(rootPathLocationSegment)) {
                                        break
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                    // After the walk, the original URL is tried once more through the loader.
                    return if (assetLoader == null) null else assetLoader!!.shouldInterceptRequest(request.getUrl())
                }
            }

            // File and content access are off, so local files reach the page only through the
            // https asset URLs above.
            val webSettings = settings
            webSettings.setBuiltInZoomControls(true)
            webSettings.setDisplayZoomControls(false)
            webSettings.setSupportZoom(true)
            webSettings.setDomStorageEnabled(true)
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
            webSettings.setJavaScriptEnabled(true)
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
            webSettings.setLoadWithOverviewMode(true)
            // Form data saving is set only up to Android O, and universal file access only up to
            // Q.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                webSettings.setSaveFormData(true)
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                webSettings.setAllowUniversalAccessFromFileURLs(false)
            }
            webSettings.setAllowFileAccess(false)
            webSettings.setAllowContentAccess(false)
            webSettings.setUseWideViewPort(true)
            webSettings.setDatabaseEnabled(true)
            webSettings.setSupportMultipleWindows(true)
            webSettings.setGeolocationEnabled(true)
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT)
            webSettings.setMediaPlaybackRequiresUserGesture(false)
            setFocusable(true)
            setFocusableInTouchMode(true)
            requestFocus(View.FOCUS_DOWN)

            // Remote debugging of page content is on only in debuggable builds.
            WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

            this.webChromeClient = TWXWebChromeClient(this)

            setDownloadListener(this)

            // The name "App" must match the object used by the script injected in onPageFinished.
            addJavascriptInterface(WebViewJavaScriptInterface(onViewMovieAnalyticEvent), "App")
        } else {
            throw RuntimeException("Activity should implement the GeoLocationListener")
        }
    }

    /**
     * Opens the download URL in whichever app handles ACTION_VIEW. If starting the activity
     * throws, a toast is shown instead; either way the page is blanked.
     */
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        try {
            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = Uri.parse(url)
            context.startActivity(myIntent)

            // Unload the webview
            unloadWebview()
        } catch (ex: Exception) {
            Toast.makeText(context, R.string.error_download_not_available, Toast.LENGTH_LONG).show()

            // Unload the webview
            unloadWebview()
        }
    }


    /**
     * Inner class, so it reads the outer view's context, callbacks and progress bar.
     */
    private inner class TWXWebChromeClient(private val webView: WebView) : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Geolocation prompts go to the context; init has already required it to implement the
            // listener.
            if (context is TWXGeoPermissionListener) {
                (context as TWXGeoPermissionListener).geoPermissionListener(origin, callback)
            }
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Assumes the context is an Activity. Messages go into an optional debug TextView,
            // newest first, coloured red for errors, khaki for warnings and black otherwise.
            val txt_debug_info = (context as Activity).findViewById<TextView>(R.id.txt_debug_info)
            var color = Color.BLACK
            when (consoleMessage.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> color = Color.RED
                ConsoleMessage.MessageLevel.WARNING -> color = Color.rgb(240, 230, 140) //Khaki
                else -> {}
            }

            if (txt_debug_info != null) {
                if (txt_debug_info.getText() != null) {
                    val builder = SpannableStringBuilder()
                    val string = SpannableString(consoleMessage.message())
                    string.setSpan(ForegroundColorSpan(color), 0, string.length, 0)
                    builder.append(string)
                    builder.append(txt_debug_info.getText())
                    txt_debug_info.setText(builder, TextView.BufferType.SPANNABLE)

                } else {
                    val builder = SpannableStringBuilder()
                    val string = SpannableString(consoleMessage.message())
                    string.setSpan(ForegroundColorSpan(color), 0, string.length, 0)
                    builder.append(string)
                    txt_debug_info.setText(builder, TextView.BufferType.SPANNABLE)
                }
            }
            // Returns true only when the debug view exists; otherwise the message is left to
            // default handling.
            if (txt_debug_info == null) {
                return false
            } else {
                return true
            }
        }

        /**
         * A new window is handled only when webViewCallback accepts it; without a callback the
         * request is refused.
         */
        override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message): Boolean {
            var handled = false
            if (webViewCallback != null) {
                handled = webViewCallback!!.onCreateWindow(view, resultMsg)
            }
            return handled
        }

        override fun onCloseWindow(window: WebView) {
            webViewCallback?.onCloseWindow()
        }

        /**
         * Uses the view set by setProgressBar when present, otherwise the default.
         */
        override fun getVideoLoadingProgressView(): View? {
            return if (progressBar != null) {
                progressBar
            } else super.getVideoLoadingProgressView()
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            CoroutineScope(Dispatchers.Main).launch {
                twxWebViewListener?.onReceivedTitle(title)
                webViewCallback?.onReceivedTitle(title)
            }
        }

        /**
         * The owning WebView is passed along so the listener can restore it when the custom view
         * is hidden.
         */
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            super.onShowCustomView(view, callback)
            customViewListener?.onShowCustomView(view, callback, webView)
        }

        override fun onHideCustomView() {
            super.onHideCustomView()
            customViewListener?.onHideCustomView(webView)
        }
    }

    /**
     * Base class for one-shot page listeners; loadUrl(url, listener) overwrites url with the
     * requested URL.
     */
    abstract class WebviewListener {
        var url: String = ""

        abstract fun onPageLoaded()
    }

    interface TWXCallbackWebView {
        /**
         * extern receives whether a page has already finished loading in this view.
         */
        fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean
        fun onStartLoading()
        fun onFinishedLoading()
        fun onError(error: String?)
        fun onReceivedTitle(title: String?)
        fun onCloseWindow()
        fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean
        fun registerWebLinkAnalyticEvent(uri: Uri)
    }

    /**
     * No-op defaults that let the WebView handle navigation and refuse new windows; subclasses
     * override only what they need.
     */
    open class TWXCallbackWebViewImpl: TWXCallbackWebView {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean) = false
        override fun onStartLoading() {}
        override fun onFinishedLoading() {}
        override fun onError(error: String?) {}
        override fun onReceivedTitle(title: String?) {}
        override fun onCloseWindow() {}
        override fun onCreateWindow(view: WebView?, resultMsg: Message?) = false
        override fun registerWebLinkAnalyticEvent(uri: Uri) {}
    }

    /**
     * Exposed to pages as "App". Since hasPlayed is per instance, each view reports at most one
     * movie-play event, tagged with the shared titleName.
     */
    class WebViewJavaScriptInterface(private val onViewMovieAnalyticEvent: TWXCallbackAnalyticEvent?) {
        private var hasPlayed = false

        @JavascriptInterface
        fun sendMovieAnalytics() {
            if (!hasPlayed) {
                hasPlayed = true
                onViewMovieAnalyticEvent?.registerAnalyticEvent(titleName)
            }
        }

        companion object {
            var titleName: String? = null
        }

    }

    /**
     * Must be implemented by the context passed to every constructor; it receives geolocation
     * permission prompts.
     */
    interface TWXGeoPermissionListener {
        fun geoPermissionListener(origin: String, callback: GeolocationPermissions.Callback)
    }

    /**
     * Receives full-screen custom views, such as video, together with the WebView that produced
     * them.
     */
    interface CustomViewListener {
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView)
        fun onHideCustomView(webView: WebView)
    }

}
