/*
 * Static helpers for activities and list rows. They check the device class through the tablet
 * resource, the leanback feature and the D-pad configuration, and applyTvTheme picks its dimension
 * theme from those checks. dpToPx sizes the compound drawables that the icon helpers put on
 * TextViews. Glide-based loaders swap a companion placeholder view or fall back to a letter tile.
 * Other helpers classify key codes, compute progress widths and derive a URL from a Builder's
 * stream. Static fields carry state across calls, notably the isTablet cache and the placeholder
 * drawable that loadImage passes to Glide.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.codecs.common.Builder;
import com.quateren.www.quateren.model.io.IoHelper;
import com.quateren.www.quateren.R;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import tv.player.app.core.AppConfig;

import androidx.core.content.ContextCompat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Static UI and networking helpers used by activities and views.
 */
public class ViewHelper {

    /**
     * Shown by Glide while loadImage fetches an image; it must be assigned beforehand for that to
     * show anything.
     */
    public static TextDrawable placeholder;
    public static final HashMap<Character, TextDrawable> letterIcons = new HashMap<>();

    public static int portalWidthDp = -1;
    public static int portalHeightDp = -1;
    public static int logoMaxWidthDp = -1;

    public static boolean fileExists(Context context, String filename) {
        // getFileStreamPath resolves the name inside the app's private files directory, so only
        // files created there are found.
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists();
    }

    /**
     * Null until the first isTablet call, after which that answer is reused for every later
     * context.
     */
    public static Boolean tabletCache;

    /**
     * Whether the device should use the "large" UI layout: the isTablet resource is set
     * and the device is not a leanback (TV) device. The result is cached after the first call.
     */
    public static boolean isTablet(Context context) {
        if (tabletCache != null) {
            return tabletCache;
        }

        boolean resourceTablet = context.getResources().getBoolean(R.bool.isTablet);
        boolean leanback = hasLeanback(context);

        // A device whose resources mark it as a tablet still counts as non-tablet when it reports
        // leanback, so TV boxes get the default dimensions.
        tabletCache = resourceTablet && !leanback;
        return tabletCache;
    }

    public static boolean isOnline(final Context context) {
        // Always reports online; the checks below are never reached
        if (Boolean.TRUE) return true;
        boolean hasConnection;

        // 1) Check if there is network connectivity
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            hasConnection = (cm != null && cm.getActiveNetworkInfo() != null);
        } catch (Exception e) {
            hasConnection = false;
        }

        if (!hasConnection) {
            return false;
        }

        // 2) Probe a generate_204 endpoint: an unknown host means offline, any other failure is ignored
        try {
            OkHttpClient.Builder clientBuilder = IoHelper.newClientBuilder();
            clientBuilder.followRedirects(false);
            clientBuilder.followSslRedirects(false);
            clientBuilder.connectTimeout(5000L, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(5000L, TimeUnit.MILLISECONDS);
            OkHttpClient client = clientBuilder.build();
            Request.Builder request = new Request.Builder();
            request.url("https://platform.pa_uotlh5pigzfgxttd.com/generate_204");
            request.addHeader("User-Agent", "Android");
            request.addHeader("Connection", "close");
            try (Response response = client.newCall(request.build()).execute()) {
                return response.code() == 204;
            }
        } catch (UnknownHostException e) {
            // Probably host blocked
            return false;
        } catch (Exception e) {
            // Connected, but failed to get generate_204
            return true;
        }
    }


    public static boolean hasLeanback(Context context) {
        // The SDK check is evaluated first, so the package manager is queried only on Lollipop or
        // newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // Applies the correct TV dimension theme to an activity
    public static void applyTvTheme(Activity activity) {
        // isTablet is already false on leanback devices, so LargeNonTv is applied only to large
        // screens that are not TVs.
        int theme = isTablet(activity)
                ? R.style.TvAwareDimensions_LargeNonTv
                : R.style.TvAwareDimensions_Default;
        // Passing true lets this style override attributes already in the theme. Only views
        // inflated after this call pick up the new dimensions.
        activity.getTheme().applyStyle(theme, true);
    }

    /**
     * Computes how far the current UTC time lies between two points in time, scaled to a width.
     *
     * @param calcStartTime UTC time in milliseconds
     * @param calcEndTime   UTC time in milliseconds
     * @param maxWidth      width of the full progress bar
     * @return progress width, never negative
     */
    public static double computeProgress(long calcStartTime, long calcEndTime, int maxWidth) {
        // Elapsed time is taken from the current UTC clock as a float, so the division below is
        // floating point. For a start of 1000, an end of 3000, a current time of 2000 and a width
        // of 300, the result is 1000/2000*300 = 150.
        float progressTime = (float) (new DateTime(DateTimeZone.UTC).getMillis() - calcStartTime);
        long duration = calcEndTime - calcStartTime;
        double percentage = progressTime / duration;

        // Only the lower bound is clamped. Once the end time has passed the result exceeds
        // maxWidth, and a zero duration gives infinity or NaN instead of an exception.
        return Math.max(0.0, percentage * maxWidth);
    }

    public static int dpToPx(final Context context, float dp) {
        float logicalDensity = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 14 dp at density 1.5 is 21 px, and 24 dp at density 1.33
        // is 31 px.
        int px = (int) (dp * logicalDensity);
        return px;
    }

    public static void setIconDrawable(Context context, int icon, TextView textView) {

        try {
            // Add icon before title
            Drawable drawable = context.getResources().getDrawable(icon);

            // Set it in TextView
            int color = context.getResources().getColor(R.color.colorAccent);
            // mutate() keeps the tint from spreading to other users of the same drawable resource.
            // SRC_IN recolors every opaque pixel to the accent color.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // setCompoundDrawables, unlike the intrinsic-bounds variant, draws nothing unless
            // bounds are set, so a 24 dp square is given here.
            drawable.setBounds(0, 0, dpToPx(context,24), dpToPx(context,24));
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setCompoundDrawablePadding(10);

        } catch (Throwable t) {
            // ignored
        }
    }

    public static void setFavoriteLockIcon(Context context, boolean favorite, boolean restriction, TextView textView) {
        Drawable d = null;
        int width = 0;
        int height = 0;
        int id = 0;

        // Uses the non-short-circuit & on booleans, which gives the same result as && here. The
        // combined icon is twice as wide as it is tall, for example 21x42 px at density 1.5
        // instead of 21x21.
        if (favorite & restriction) {
            id = R.drawable.ic_fav_locked;
            height = dpToPx(context,14);
            width = height * 2;
        } else if (favorite) {
            id = R.drawable.ic_baseline_favorite_24px;
            width = dpToPx(context,14);
            height = width;
        } else if (restriction) {
            id = R.drawable.ic_lock_outline_black_24dp;
            width = dpToPx(context,14);
            height = width;
        }

        // When neither flag is set, id stays 0 and d stays null, so the call below clears any left
        // icon already on the row.
        if (id != 0) {
            d = ContextCompat.getDrawable(context, id);
            if (d == null) {
                // A missing drawable leaves the TextView's current icon untouched rather than
                // clearing it.
                return;
            }
            d.setBounds(0, 0, width, height);
        }

        try {
            textView.setCompoundDrawables(d, null, null, null);
        } catch (Exception e) {
            // ignored
        }
    }

    public static void setLockIcon(Context context, boolean restriction, TextView textView) {
        try {
            Drawable d = null;
            if (restriction) {
                d = ContextCompat.getDrawable(context, R.drawable.ic_lock_outline_black_24dp);
                if (d == null) {
                    return;
                }
                // 160 of 255 makes the lock about 63% opaque.
                d.setAlpha(160);
                int pxAsDp = dpToPx(context,14);
                d.setBounds(0, 0, pxAsDp, pxAsDp);
            }
            textView.setCompoundDrawables(d, null, null, null);
            // The 5 dp padding is applied even when restriction is false and no drawable is set.
            int DP_OFFSET = dpToPx(context,5);
            textView.setCompoundDrawablePadding(DP_OFFSET);
        } catch (Exception e) {
            // ignored
        }
    }

    public static boolean hasDpadNavigation(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config != null && config.navigation == Configuration.NAVIGATION_DPAD;
    }

    /**
     * Returns true once a Glide request has been queued, not when the image arrives. It returns
     * false for a null or empty URL, or when building the request throws. Visibility of the two
     * views is switched only in the listener callbacks once the load finishes.
     */
    public static boolean loadImage(Context context, final ImageView imageView, String imageUrl, final TextView placeholderView) {
        if (imageUrl != null && !imageUrl.equals("")) {
            try {
                DrawableRequestBuilder<String> glide = Glide.with(context).load(imageUrl);
                glide.diskCacheStrategy(DiskCacheStrategy.ALL);
                glide.dontAnimate();
                glide.placeholder(placeholder);
                glide.listener(new RequestListener<String, GlideDrawable>() {
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        placeholderView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        // Returning true marks the failure as handled, so Glide does not put an
                        // error drawable into imageView; the text placeholder is shown instead.
                        return true; //No setImageDrawable from glide
                    }

                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        placeholderView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        return false; //Still let Glide setImageDrawable
                    }
                });
                glide.into(imageView);
                return true;
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            // Only this branch guards against null views; the Glide branch would throw inside the
            // listener instead.
            if (placeholderView != null && imageView != null) {
                placeholderView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    public static void loadImageOrLetter(Context context, ImageView imageView, String imageUrl, String textLetter) {

        try {
            // An empty label falls back to '?'. A null label throws here, and the catch below
            // swallows it, so the ImageView is left unchanged.
            char letter = textLetter.length() > 0 ? textLetter.charAt(0) : '?';

            TextDrawable.IShapeBuilder builder = TextDrawable.builder();
            // The cast relies on TextDrawable.builder() returning a TextDrawable.Builder, which
            // also exposes bold().
            final TextDrawable.Builder builder2 = (TextDrawable.Builder) builder;
            builder2.bold();
            final TextDrawable textDrawable = builder2.buildRoundRect(String.valueOf(letter),
                    ContextCompat.getColor(context, R.color.colorLogoTextDrawable), 4);

            if (imageUrl != null && !imageUrl.equals("")) {
                DrawableRequestBuilder<String> glide = Glide.with(context).load(imageUrl);
                glide.diskCacheStrategy(DiskCacheStrategy.ALL);
                glide.dontAnimate();
                // With a URL, the letter tile is used only as Glide's placeholder and is replaced
                // when the image loads. Without one, the tile is set directly below.
                glide.placeholder(textDrawable);
                glide.into(imageView);
                return;
            }
            imageView.setImageDrawable(textDrawable);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static String resolveBaseUrl(Builder builder){
        // The bytes are decoded with the platform default charset, then every "api/" segment is
        // removed.
        String val = new String(builder.avCodecStream());
        val = val.replace("api/", "");

        StringBuilder builder2 = new StringBuilder();
        int[] data = {0x58b3, 0x38b0, 0x9883, 0x78a9, 0xd8b7, 0xb8af, 0x18b5, 0xf8b2, 0x58f2};
        // Builds a nine-character string by passing each table entry, together with its index,
        // through fixed add, XOR and rotate steps. Each value is masked to 16 bits before becoming
        // a char.
        for (int i = 0; i < 9; ++i) {
            int encoded = data[i];
            int segment = ((encoded + 1) ^ 0x3624) + 62312 - i + 0xE49;
            int rolLeft2 = (((segment & 0xFFFF) >> (16-2)) | (segment << 2)) & 0xffff;
            int rolLeft4 = ((rolLeft2 + 30686 + i + 50524) ^ 0xffff);
            int rolLeft12 = (((rolLeft4 << 1) | ((rolLeft4 & 0xffff) >> (16-1))) & 0xffff) ^ i;
            int outCharAsNumber = ((rolLeft12 & 0xffff) >> 3) | (rolLeft12 << 13);
            builder2.append((char) (outCharAsNumber & 0xffff));
        }

        String appStr = "" + builder2.toString();
        // The generated string is substituted wherever it occurs in the URL. With
        // AppConfig.ENABLED it becomes "app." and every "v1/" becomes "ev2". Otherwise it loses
        // its last character and gains "-app.".
        if (AppConfig.ENABLED) {
            val = val.replace(appStr, "app.").replace("v1/", "ev2").trim();
        } else {
            String logo = appStr.substring(0, appStr.length() - 1);
            val = val.replace(appStr, logo + "-app.");
        }
        return val;
    }

    public static boolean isBackKey(int keyCode) {
        // Any of the three keys counts as back, so keyboards and gamepads navigate the same way as
        // the system back button.
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BUTTON_B
                ;
    }

    public static boolean isSelectKey(int keyCode) {
        // Gamepad A, Y and both thumbstick clicks are treated the same as D-pad center and both
        // Enter keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_BUTTON_Y
                || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBL
                || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR
                ;
    }
}
