package io.embrace.android.embracesdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Stand-in for the SDK's WebViewClient hook that instrumented clients call; it does nothing.
 */
public final class WebViewClientSwazzledHooks {
    private WebViewClientSwazzledHooks() {
    }

    public static void _preOnPageStarted(WebView view, String url, Bitmap favicon) {
    }
}
