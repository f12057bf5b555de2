/*
 * Hosts a TWXWebView over the content folder of app files, placed under a debug text view in a
 * vertical layout, and loads content/index.html from there on creation. Its listener ignores load
 * and error events, declines custom-variable sets and copies each received page title into the
 * activity's title.
 */
package com.allalin.pageslibrary

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.widget.LinearLayout
import android.widget.TextView

import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.io.File

// The README's example host: an Activity that shows pages unpacked under filesDir/content
class ExampleHostActivity : Activity(), TWXWebView.TWXGeoPermissionListener {

    lateinit var webView: TWXWebView

    private val listener = object : TWXWebViewListener {
        override fun onStartLoading() {}
        override fun onFinishedLoading() {}
        override fun onError(error: String) {}
        override fun onSetCustomVariable(uri: Uri) = false
        override fun onGetCustomVariable(uri: Uri) {}
        override fun onReceivedTitle(title: String) {
            setTitle(title)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val debugInfo = TextView(this)
        // The web view writes console messages into the view with this id.
        debugInfo.id = R.id.txt_debug_info
        // The constructor throws unless the activity implements TWXGeoPermissionListener.
        webView = TWXWebView(this, listener, "content")
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(debugInfo)
        layout.addView(webView)
        setContentView(layout)
        webView.loadUrl(File(filesDir, "content/index.html").toURI().toString())
    }

    override fun geoPermissionListener(origin: String, callback: GeolocationPermissions.Callback) {
        // Grants each origin without retaining the grant.
        callback.invoke(origin, true, false)
    }
}
