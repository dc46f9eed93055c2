package io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3;

/**
 * Stand-in for the SDK's OkHttpClient.Builder hooks that the instrumented okhttp calls; they do nothing.
 */
public final class OkHttpClient {
    private OkHttpClient() {
    }

    public static final class Builder {
        private Builder() {
        }

        public static void _constructorOnPostBody(okhttp3.OkHttpClient.Builder builder) {
        }

        public static void _preBuild(okhttp3.OkHttpClient.Builder builder) {
        }
    }
}
