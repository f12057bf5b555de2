// Stand-in for androidx.webkit.WebViewAssetLoader, which no registry reachable here serves:
// a small working replacement with only the members TWXWebView calls. It serves
// https://appassets.androidplatform.net/<prefix>/<path> from the handler registered for <prefix>.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {

    interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    class Builder {
        private val handlers = ArrayList<Pair<String, PathHandler>>()

        /**
         * No check on the prefix here, unlike androidx, which throws unless it begins and ends
         * with a slash.
         */
        fun addPathHandler(path: String, handler: PathHandler): Builder {
            handlers.add(Pair(path, handler))
            return this
        }

        fun build() = WebViewAssetLoader(handlers)
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        val path = url.path ?: return null
        if (url.scheme != "https" || url.authority != DOMAIN) return null
        for ((prefix, handler) in handlers) {
            if (path.startsWith(prefix)) {
                handler.handle(path.substring(prefix.length))?.let { return it }
            }
        }
        return null
    }

    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String) = respond(path) { context.assets.open(path) }
    }

    // Serves res/<type>/<name>.<extension> of the app's own resources
    class ResourcesPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String) = respond(path) {
            val type = path.substringBefore("/")
            val name = path.substringAfter("/").substringBefore(".")
            val id = context.resources.getIdentifier(name, type, context.packageName)
            if (id == 0) throw IOException("No resource $path")
            context.resources.openRawResource(id)
        }
    }

    // Serves files under the given folder, never outside it
    class InternalStoragePathHandler(context: Context, directory: File) : PathHandler {
        private val directory = directory.canonicalFile

        override fun handle(path: String) = respond(path) {
            val file = File(directory, path).canonicalFile
            if (!file.path.startsWith(directory.path + File.separator)) throw IOException("$path is outside ${directory.path}")
            file.inputStream()
        }
    }

    companion object {
        private const val DOMAIN = "appassets.androidplatform.net"

        // A resource that can't be had gives a response with no data
        private fun respond(path: String, open: () -> InputStream) = try {
            WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, open())
        } catch (e: Exception) {
            WebResourceResponse(null, null, null)
        }
    }
}
