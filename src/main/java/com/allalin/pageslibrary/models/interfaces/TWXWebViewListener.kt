/*
 * Host hooks for page loading, errors, titles and URI custom-variable requests; setting returns
 * success.
 */
package com.allalin.pageslibrary.models.interfaces

import android.net.Uri

interface TWXWebViewListener {
    fun onStartLoading()
    fun onFinishedLoading()
    fun onError(error: String)
    fun onSetCustomVariable(uri: Uri): Boolean
    fun onGetCustomVariable(uri: Uri)
    fun onReceivedTitle(title: String)
}
