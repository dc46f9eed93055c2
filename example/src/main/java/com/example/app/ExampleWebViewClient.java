/*
 * A WebViewClient that stores each page's URL as the WebView's tag when that page starts loading.
 */
package com.example.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExampleWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setTag(url);
    }
}
