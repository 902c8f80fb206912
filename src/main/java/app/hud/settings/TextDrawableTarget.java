package app.hud.settings;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import d.d.a.t.f.c_2;
import d.d.a.t.g.j_2;

/**
 * A view target that shows the loaded drawable as a compound drawable of a {@link TextView}.
 *
 * @param <Z> The type of {@link Drawable} that will be wrapped by the target.
 */
public class TextDrawableTarget<Z extends Drawable> extends j_2<TextView, Z>
        implements c_2.a_2 {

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
    public void a(Z resource, c_2<? super Z> transition) {
        if (transition == null || !transition.a(resource, this)) {
            applyDrawable(resource);
        }
    }

    /**
     * Drawables without an intrinsic height must already have bounds set, so they are placed
     * without resizing; others are sized to their intrinsic bounds.
     */
    public final void applyDrawable(Drawable drawable) {
        // Positions outside 0..3 match no case, so nothing is set.
        if (drawable.getIntrinsicHeight() == -1) {
            // The drawable have no intrinsic features to calculate the size
            switch (drawablePosition) {
                case 0: b.setCompoundDrawables(drawable, null, null, null); break;
                case 2: b.setCompoundDrawables(null, drawable, null, null); break;
                case 1: b.setCompoundDrawables(null, null, drawable, null); break;
                case 3: b.setCompoundDrawables(null, null, null, drawable); break;
            }
        } else {
            switch (drawablePosition) {
                case 0: b.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null); break;
                case 2: b.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null); break;
                case 1: b.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null); break;
                case 3: b.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable); break;
            }
        }
    }

    @Override
    public Drawable d() {
        // Always reads the left drawable, whatever position is set.
        return b.getCompoundDrawables()[0];
    }

    @Override
    public void b(Drawable placeholder) {
        applyDrawable(placeholder);
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        applyDrawable(errorDrawable);
    }

    @Override
    public void c(Drawable placeholder) {
        applyDrawable(placeholder);
    }

    @Override
    public void a(Drawable placeholder) {
        applyDrawable(placeholder);
    }
}
