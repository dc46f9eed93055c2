/*
 * Wires the layout's button to two actions. A click loads a fixed page in the layout's WebView,
 * whose client is ExampleWebViewClient. A long click starts a background fetch of the same address
 * through a new HttpFetcher.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final WebView web = findViewById(R.id.web);
        web.setWebViewClient(new ExampleWebViewClient());
        View button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                web.loadUrl("https://example.com/");
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new HttpFetcher().fetch("https://example.com/");
                // Returning true consumes the long click, so no ordinary click follows it.
                return true;
            }
        });
    }
}
