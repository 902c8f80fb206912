/*
 * Exposes three calls to JavaScript running in a WebView and forwards each to a BridgeListener on
 * the activity's UI thread. The listener sits in a mutable field and is read when the posted task
 * runs, not when JavaScript makes the call.
 */
package app.hud;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class JavascriptBridge {

    public BridgeListener listener;
    public final Activity activity;

    public JavascriptBridge(BridgeListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @JavascriptInterface
    public void activate(final String code) {
        // JavaScript interface methods are called on a WebView background thread, so the callback
        // is posted to the UI thread first; a listener cleared before the task runs turns the call
        // into a no-op.
        activity.runOnUiThread(() -> {
            if (listener != null) {
                listener.onActivateRequested(code);
            }
        });
    }

    @JavascriptInterface
    public void retry() {
        activity.runOnUiThread(() -> {
            if (listener != null) {
                listener.onRetryRequested();
            }
        });
    }

    @JavascriptInterface
    public void showSoftKeyboard(double x, double y, int rawWidth) {
        activity.runOnUiThread(() -> {
            if (listener != null) {
                listener.onSoftKeyboardRequested(x, y, rawWidth);
            }
        });

    }

    public interface BridgeListener {

        void onActivateRequested(String code);

        void onRetryRequested();

        void onSoftKeyboardRequested(double x, double y, int rawWidth);
    }
}
