package app.hud.settings;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * A view target that shows the loaded drawable as a compound drawable of a {@link TextView}.
 *
 * @param <Z> The type of {@link Drawable} that will be wrapped by the target.
 */
public class TextDrawableTarget<Z extends Drawable> extends ViewTarget<TextView, Z>
        implements GlideAnimation.ViewAdapter {

    // 0 = left, 1 = right, 2 = top, 3 = bottom
    public int drawablePosition = 1;

    /**
     * Creates a target that places the drawable at the given position of the text view.
     *
     * @param view the text view that shows the drawable
     * @param drawablePosition 0 = left, 1 = right, 2 = top, 3 = bottom
     */
    public TextDrawableTarget(TextView view, int drawablePosition) {
        super(view);
        this.drawablePosition = drawablePosition;
    }

    @Override
    public void onResourceReady(Z resource, GlideAnimation<? super Z> transition) {
        if (transition == null || !transition.animate(resource, this)) {
            applyDrawable(resource);
        }
    }

    /**
     * Drawables without an intrinsic height must already have bounds set, so they are placed
     * without resizing; others are sized to their intrinsic bounds.
     */
    public final void applyDrawable(Drawable drawable) {
        // Positions outside 0..3 match no case, so nothing is set. A null drawable clears the slot.
        if (drawable == null || drawable.getIntrinsicHeight() == -1) {
            // The drawable have no intrinsic features to calculate the size
            switch (drawablePosition) {
                case 0: view.setCompoundDrawables(drawable, null, null, null); break;
                case 2: view.setCompoundDrawables(null, drawable, null, null); break;
                case 1: view.setCompoundDrawables(null, null, drawable, null); break;
                case 3: view.setCompoundDrawables(null, null, null, drawable); break;
            }
        } else {
            switch (drawablePosition) {
                case 0: view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null); break;
                case 2: view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null); break;
                case 1: view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null); break;
                case 3: view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable); break;
            }
        }
    }

    @Override
    public Drawable getCurrentDrawable() {
        // The compound drawables are ordered left, top, right, bottom.
        switch (drawablePosition) {
            case 1: return view.getCompoundDrawables()[2];
            case 2: return view.getCompoundDrawables()[1];
            case 3: return view.getCompoundDrawables()[3];
            default: return view.getCompoundDrawables()[0];
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        applyDrawable(placeholder);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        applyDrawable(errorDrawable);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        applyDrawable(placeholder);
    }

    @Override
    public void setDrawable(Drawable placeholder) {
        applyDrawable(placeholder);
    }
}
