/*
 * Robolectric tests of the HUD views, each run on a freshly set-up activity, since JUnit makes a
 * new instance per test. They check adapter rows, web view loading, the JavaScript bridge's thread
 * handoff, window resizing and compound drawable placement.
 */
package app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.hud.settings.TextDrawableTarget;
import app.ui.WindowResizer;

import com.quateren.www.quateren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HudViewsTest {

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void hudRowShowsTitleAndIconAndIsReused() {
        HudItemAdapter adapter = new HudItemAdapter(Arrays.asList(
                new HudItem(0, "TV guide", "", R.drawable.ic_menu_guide),
                new HudItem(1, "Search", "", R.drawable.ic_menu_search)), activity);
        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(1, null, parent);
        assertEquals("Search", ((TextView) row.findViewById(R.id.menu_item_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.menu_item_icon)).getDrawable());
        // Passing the row back as the convert view must return the same view, rebound to the first
        // item's title.
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("TV guide", ((TextView) row.findViewById(R.id.menu_item_title)).getText().toString());
    }

    @Test
    public void webViewKeepsEveryUrlOut() {
        // Returning true means the WebView loads no URL itself.
        assertTrue(new BlockingWebViewClient().shouldOverrideUrlLoading(new WebView(activity), "http://example.org/"));
    }

    @Test
    public void bridgeCallsReachListenerOnMainThreadUntilCleared() throws Exception {
        List<String> calls = new ArrayList<>();
        JavascriptBridge bridge = new JavascriptBridge(new JavascriptBridge.BridgeListener() {
            public void onActivateRequested(String code) {
                calls.add("activate " + code + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
            public void onRetryRequested() {
                calls.add("retry");
            }
            public void onSoftKeyboardRequested(double x, double y, int rawWidth) {
                calls.add("keyboard " + rawWidth);
            }
        }, activity);
        Thread js = new Thread(() -> {
            bridge.activate("1234");
            bridge.retry();
            bridge.showSoftKeyboard(1, 2, 300);
        });
        // After join, the bridge calls have been made but their listener calls may still wait on
        // the main looper; idle runs them, and the activate entry records true only if it ran on
        // the main thread.
        js.start();
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("activate 1234 true", "retry", "keyboard 300"), calls);

        // This call is made before the listener is cleared but run after, so the count staying at
        // 3 shows the listener is looked up when the posted call runs.
        Thread late = new Thread(() -> bridge.activate("5678"));
        late.start();
        late.join();
        bridge.listener = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
    }

    @Test
    public void resizerFollowsVisibleFrame() {
        activity.setContentView(new FrameLayout(activity));
        WindowResizer resizer = new WindowResizer(activity);
        resizer.resizeToVisibleFrame();
        Rect frame = new Rect();
        resizer.contentView.getWindowVisibleDisplayFrame(frame);
        // Both the layout height and the remembered height must equal the visible frame's height
        // after one resize.
        assertEquals(frame.height(), resizer.contentParams.height);
        assertEquals(frame.height(), resizer.lastVisibleHeight);
    }

    @Test
    public void textDrawableTargetPlacesDrawableAtEachPosition() {
        TextView view = new TextView(activity);
        // getCompoundDrawables is ordered left, top, right, bottom, so positions 0 to 3 map to
        // left, right, top and bottom.
        int[] slot = {0, 2, 1, 3};
        for (int position = 0; position < 4; position++) {
            ColorDrawable drawable = new ColorDrawable();
            TextDrawableTarget<ColorDrawable> target = new TextDrawableTarget<>(view, position);
            target.onResourceReady(drawable, null);
            assertSame(drawable, view.getCompoundDrawables()[slot[position]]);
            // Clearing the load must empty the same slot again.
            target.onLoadCleared(null);
            assertNull(view.getCompoundDrawables()[slot[position]]);
        }
    }
}
