/*
 * Classifies video frame sizes in two ways. aspectRatioName matches a width and height to the
 * first of four fixed ratios within a small tolerance, and resolutionCategory buckets them into
 * quality labels by minimum width and height. Two static lookup tables, filled in the static
 * initializer, chain a pixel height to a format name and a format name to a resolution class.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps video dimensions to aspect ratio names and quality categories.
 */
public class ResolutionMap {

    public enum AspectRatio {
        ASPECT_RATIO_4_3(4, 3),
        ASPECT_RATIO_5_4(5, 4),
        ASPECT_RATIO_16_9(16, 9),
        ASPECT_RATIO_21_9(21, 9);

        public final int width;
        public final int height;

        AspectRatio(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        @SuppressLint ("DefaultLocale")
        public String toString () {
            // Produces the "width:height" text, such as "16:9", that aspectRatioName returns.
            return String.format ("%d:%d", width, height);
        }

    }

    public static String aspectRatioName(int width, int height) {
        if (width == 0 || height == 0) {  // divideByZeroCheck
            return "";
        }
        for (AspectRatio r : AspectRatio.values()) {
            // Compares height/width rather than width/height, with 0.05 slack; the first ratio in
            // declaration order wins. For 1920x1080, 1080/1920 = 0.5625 equals 9/16, so the result
            // is "16:9". For 1024x768, 0.75 gives "4:3".
            if (Math.abs ((float) r.height / (float) r.width - (float) height / (float) width) < 0.05f) {
                return r.toString ();
            }
        }
        return "";
    }

    public static String resolutionCategory(int width, int height) {
        // Both dimensions must reach each threshold, so 1920x800 fails Full HD on height but
        // passes HD and yields "HD". Anything below 704x480 gives "".
        if (width >= 2048 && height >= 1536) return "Ultra HD";
        if (width >= 1920 && height >= 1080) return "Full HD";
        if (width >= 1280 && height >= 720)  return "HD";
        if (width >= 704 && height >= 480)   return "SD";
        return "";
    }

    /** Video format name to resolution category. */
    public static final Map<String, String> formatToResolution;

    /** Video height in pixels to video format name. */
    public static final SparseArray<String> heightToFormat;

    static {
        // Only progressive heights are keyed here, so a height such as 1088 gets null from get().
        heightToFormat = new SparseArray<>();
        heightToFormat.put(480, "VIDEO_FORMAT_480P");
        heightToFormat.put(576, "VIDEO_FORMAT_576P");
        heightToFormat.put(720, "VIDEO_FORMAT_720P");
        heightToFormat.put(1080, "VIDEO_FORMAT_1080P");
        heightToFormat.put(2160, "VIDEO_FORMAT_2160P");
        heightToFormat.put(4320, "VIDEO_FORMAT_4320P");

        // Also lists interlaced formats that heightToFormat never produces. For example, height
        // 1080 maps to VIDEO_FORMAT_1080P, which maps to VIDEO_RESOLUTION_FHD.
        formatToResolution = new HashMap<>();
        formatToResolution.put("VIDEO_FORMAT_480I", "VIDEO_RESOLUTION_SD");
        formatToResolution.put("VIDEO_FORMAT_480P", "VIDEO_RESOLUTION_ED");
        formatToResolution.put("VIDEO_FORMAT_576I", "VIDEO_RESOLUTION_SD");
        formatToResolution.put("VIDEO_FORMAT_576P", "VIDEO_RESOLUTION_ED");
        formatToResolution.put("VIDEO_FORMAT_720P", "VIDEO_RESOLUTION_HD");
        formatToResolution.put("VIDEO_FORMAT_1080I", "VIDEO_RESOLUTION_HD");
        formatToResolution.put("VIDEO_FORMAT_1080P", "VIDEO_RESOLUTION_FHD");
        formatToResolution.put("VIDEO_FORMAT_2160P", "VIDEO_RESOLUTION_UHD");
        formatToResolution.put("VIDEO_FORMAT_4320P", "VIDEO_RESOLUTION_UHD");
    }
}
