/*
 * Tests for ViewHelper's static helpers: tablet detection with its static cache, progress scaling
 * against the Joda clock, dp conversion, back and select key checks, favourite and lock icons
 * drawn on a TextView, and the letter placeholder shown in place of an image. Robolectric
 * qualifiers set screen width or density for the tests that need them.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.amulyakhare.textdrawable.TextDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // tabletCache is static and outlives a test, so it is cleared to make each test compute
        // tablet status afresh.
        ViewHelper.tabletCache = null;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeLayoutOnTabletsButNotOnLeanback() {
        assertTrue(ViewHelper.isTablet(context));
        // Cleared again so the second call recomputes with the leanback feature on, and does not
        // return the cached true.
        ViewHelper.tabletCache = null;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertFalse(ViewHelper.isTablet(context));
    }

    @Test
    public void progressIsScaledAndOnlyClampedBelow() {
        long now = org.joda.time.DateTimeUtils.currentTimeMillis();
        // Start 50 s ago and end 50 s ahead puts the show halfway, and half of 200 is 100; the
        // delta of 2 absorbs clock movement.
        assertEquals(100, ViewHelper.computeProgress(now - 50_000, now + 50_000, 200), 2);
        // A show that has not started yet gives 0.
        assertEquals(0, ViewHelper.computeProgress(now + 1000, now + 2000, 200), 0);
        // Ended 50 s ago over a 100 s span: 150 / 100 × 200 = 300, so values above the width are
        // not clamped.
        assertEquals(300, ViewHelper.computeProgress(now - 150_000, now - 50_000, 200), 2);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPxTruncates() {
        // hdpi has density 1.5: 14 dp gives 21, and 1 dp gives 1.5, which is cut down to 1.
        assertEquals(21, ViewHelper.dpToPx(context, 14));
        assertEquals(1, ViewHelper.dpToPx(context, 1));
    }

    @Test
    public void backAndSelectKeys() {
        assertTrue(ViewHelper.isBackKey(KeyEvent.KEYCODE_ESCAPE));
        assertFalse(ViewHelper.isBackKey(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(ViewHelper.isSelectKey(KeyEvent.KEYCODE_ENTER));
        assertFalse(ViewHelper.isSelectKey(KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void favoriteAndLockIconsOnTextView() {
        TextView view = new TextView(context);
        // With both flags set, the start drawable is twice as wide as it is tall, which fits two
        // square icons side by side. Favourite alone is square, and neither flag removes the
        // drawable.
        ViewHelper.setFavoriteLockIcon(context, true, true, view);
        Drawable both = view.getCompoundDrawables()[0];
        assertEquals(2 * both.getBounds().height(), both.getBounds().width());
        ViewHelper.setFavoriteLockIcon(context, true, false, view);
        Drawable favorite = view.getCompoundDrawables()[0];
        assertEquals(favorite.getBounds().height(), favorite.getBounds().width());
        ViewHelper.setFavoriteLockIcon(context, false, false, view);
        assertNull(view.getCompoundDrawables()[0]);

        ViewHelper.setLockIcon(context, true, view);
        // The lock icon is drawn at alpha 160 out of 255.
        assertEquals(160, view.getCompoundDrawables()[0].getAlpha());
        ViewHelper.setLockIcon(context, false, view);
        assertNull(view.getCompoundDrawables()[0]);
    }

    @Test
    public void letterShownWithoutUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        // An empty URL falls back to the first letter of the name; a null URL with an empty name
        // shows "?".
        ViewHelper.loadImageOrLetter(activity, image, "", "news");
        assertEquals("n", ((TextDrawable) image.getDrawable()).text);
        ViewHelper.loadImageOrLetter(activity, image, null, "");
        assertEquals("?", ((TextDrawable) image.getDrawable()).text);
    }
}
