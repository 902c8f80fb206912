/*
 * Keeps the activity's root content child sized to the window's visible display frame. The
 * constructor captures android.R.id.content, its first child and that child's FrameLayout params,
 * so the layout must already be set. Each global layout pass runs resizeToVisibleFrame through
 * layoutListener, which resizes only when the visible height has changed.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Resizes the activity's content view to the window's visible display frame.
 */
public class WindowResizer {

    public ViewTreeObserver observer;
    public ViewGroup contentView;
    public View contentChild;
    public final FrameLayout.LayoutParams contentParams;
    public int lastVisibleHeight = 0;
    public final Rect visibleFrame = new Rect ();

    public WindowResizer(Activity activity) {
        contentView = activity.findViewById (android.R.id.content);
        contentChild = contentView.getChildAt (0);
        // The cast throws ClassCastException if the content child's parameters are not
        // FrameLayout.LayoutParams.
        contentParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams ();
    }

    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::resizeToVisibleFrame;

    public final void resizeToVisibleFrame() {
        if (contentView == null)
            return;
        contentView.getWindowVisibleDisplayFrame (visibleFrame);
        int visibleHeight = visibleFrame.height ();
        // requestLayout below causes another layout pass and thus another callback. Comparing with
        // lastVisibleHeight stops that loop once the height is stable, for example after it
        // changes from 1920 to 1100 once.
        if (visibleHeight != lastVisibleHeight) {
            contentParams.height = visibleHeight;
            // The child is placed directly at the visible frame's edges, so it takes effect now,
            // and the new params height holds on the next layout.
            contentChild.layout (visibleFrame.left, visibleFrame.top, visibleFrame.right, visibleFrame.bottom);
            contentChild.requestLayout ();
            lastVisibleHeight = visibleHeight;
        }
    }
}
