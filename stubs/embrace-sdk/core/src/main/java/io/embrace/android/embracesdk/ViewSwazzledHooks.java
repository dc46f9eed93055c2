package io.embrace.android.embracesdk;

import android.view.View;

/**
 * Stand-in for the SDK's view hooks that instrumented listeners call; they do nothing.
 */
public final class ViewSwazzledHooks {
    private ViewSwazzledHooks() {
    }

    public static final class OnClickListener {
        private OnClickListener() {
        }

        public static void _preOnClick(View.OnClickListener listener, View view) {
        }
    }

    public static final class OnLongClickListener {
        private OnLongClickListener() {
        }

        public static void _preOnLongClick(View.OnLongClickListener listener, View view) {
        }
    }
}
