/*
 * Defines small click, long-click and page-start callbacks; SamplePlain has an onClick method but
 * implements no listener interface.
 */
package samples

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class SampleListener : View.OnClickListener, View.OnLongClickListener {
    var clicks = 0

    override fun onClick(view: View) {
        clicks++
    }

    /**
     * Reports the long click as handled only after at least one onClick has run.
     */
    override fun onLongClick(view: View): Boolean = clicks > 0
}

class SampleWebViewClient : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Keeps the started page's URL in the view's tag.
        view.tag = url
    }
}

class SamplePlain {
    fun onClick(view: View) = view.id
}
