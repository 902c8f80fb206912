/*
 * Keeps the selected position not in the view but in a Selection owned by the adapter, when the
 * adapter implements SelectionAdapter; otherwise selection() is null and the selection methods do
 * nothing. onKeyDown handles the two arrow keys of the orientation and the select key, and onKeyUp
 * finishes the select key's click or move. A LongPressHandler tells short presses from long ones.
 * Rows get click and long-click listeners as they attach, and each one selects the row and
 * forwards its position. In move mode the arrows go to MoveItemListener and releasing select goes
 * to ConfirmPositionListener.
 */
package com.quateren.www.quateren.presentation.view.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.LongPressHandler;
import app.ui.ViewHelper;

/**
 * A list driven by the D-pad: it keeps one selected item, moves it with the arrow keys of its
 * orientation, reports the ends, clicks and long clicks, and moves an item in move mode.
 */
public abstract class LeanbackRecyclerView extends RecyclerView {

    /** The selected item of an adapter; shown marks whether the list shows it. */
    public static class Selection {
        /**
         * -1 means nothing is selected.
         */
        public int position = -1;
        public boolean shown = true;
        private final RecyclerView.Adapter<?> adapter;

        public Selection(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
        }

        /**
         * Notifies both the old row and the new row so the adapter rebinds them, the old one
         * losing its highlight and the new one gaining it. Out-of-range positions, such as -1 on
         * the first selection, are skipped. Passing the same position notifies that row twice,
         * which onFocusChanged uses to redraw it.
         */
        public void setPosition(int position) {
            int old = this.position;
            this.position = position;
            if (old >= 0 && old < adapter.getItemCount()) adapter.notifyItemChanged(old);
            if (position >= 0 && position < adapter.getItemCount()) adapter.notifyItemChanged(position);
        }

        public boolean isSelected(int position) {
            // While shown is false no row counts as selected, but the position is kept.
            return shown && position == this.position;
        }
    }

    public interface SelectionAdapter {
        Selection getSelection();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface OverScrollListener {
        void onOverScrollTop(boolean scrolledUp);

        void onOverScrollBottom(boolean scrolledDown);
    }

    public interface MoveItemListener {
        void onMoveItem(boolean isUp);
    }

    public interface ConfirmPositionListener {
        void onConfirmPosition(int newPosition);
    }

    public OnItemSelectedListener selectedListener;
    public ItemClickListener clickListener;
    public ItemLongClickListener longClickListener;
    public OverScrollListener overScrollListener;
    public MoveItemListener moveListener;
    public ConfirmPositionListener confirmListener;
    public boolean moveMode;
    public boolean hideSelectionOnFocusLoss = true;
    /**
     * In onKeyDown a null result fires the long click; in onKeyUp a true result stops the click.
     */
    public final LongPressHandler selectKey = new LongPressHandler(KeyEvent.KEYCODE_DPAD_CENTER);
    /**
     * Set from the orientation: Up and Down for vertical lists, Left and Right for horizontal
     * ones.
     */
    private final int previousKey;
    private final int nextKey;

    public LeanbackRecyclerView(Context context, @Nullable AttributeSet attrs, int orientation) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, orientation, false));
        setFocusable(true);
        // Keeps focus on the list itself so that every key arrives in this view's onKeyDown and
        // onKeyUp rather than in a row.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        previousKey = orientation == VERTICAL ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_LEFT;
        nextKey = orientation == VERTICAL ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_RIGHT;
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The listeners are set on each attach because rows are recycled; the position is
                // read at click time.
                view.setOnClickListener(v -> {
                    int position = getChildAdapterPosition(v);
                    // A touch click selects the row without smooth scrolling and notifies
                    // selectedListener before clickListener. NO_POSITION, for a row being removed,
                    // is ignored by setSelectedPosition and skips the listener.
                    setSelectedPosition(position, false);
                    if (clickListener != null && position != NO_POSITION) clickListener.onItemClick(v, position);
                });
                view.setOnLongClickListener(v -> {
                    int position = getChildAdapterPosition(v);
                    setSelectedPosition(position, false);
                    if (longClickListener != null && position != NO_POSITION) longClickListener.onItemLongClick(v, position);
                    // Returning true consumes the long click so no ordinary click follows it.
                    return true;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public Selection selection() {
        // Null when there is no adapter or the adapter does not implement SelectionAdapter.
        return getAdapter() instanceof SelectionAdapter ? ((SelectionAdapter) getAdapter()).getSelection() : null;
    }

    public int getSelectedPosition() {
        Selection selection = selection();
        return selection == null ? NO_POSITION : selection.position;
    }

    public void setSelectedPosition(int position, boolean smooth) {
        setSelectedPosition(position, smooth, true);
    }

    /** Selects and shows the item; notify tells the selection listener. Out of range is ignored. */
    public void setSelectedPosition(int position, boolean smooth, boolean notify) {
        Selection selection = selection();
        // A non-null selection implies a non-null adapter. A position past the end, such as 5 in a
        // five-item list, is ignored.
        if (selection == null || position < 0 || position >= getAdapter().getItemCount()) return;
        selection.setPosition(position);
        if (smooth) smoothScrollToPosition(position);
        else scrollToPosition(position);
        if (notify && selectedListener != null) selectedListener.onItemSelected(position);
    }

    public void selectNext() {
        // With nothing selected (-1) next is 0, so the first press selects item 0.
        int next = getSelectedPosition() + 1;
        if (getAdapter() != null && next < getAdapter().getItemCount()) setSelectedPosition(next, true);
    }

    public void selectPrevious() {
        int previous = getSelectedPosition() - 1;
        // With nothing selected previous is -2, and nothing happens.
        if (previous >= 0) setSelectedPosition(previous, true);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnItemOverScrollListener(OverScrollListener listener) {
        overScrollListener = listener;
    }

    public void setOnMoveItemListener(MoveItemListener listener) {
        moveListener = listener;
    }

    public void setOnConfirmPositionListener(ConfirmPositionListener listener) {
        confirmListener = listener;
    }

    public void setHideSelectionOnFocusLoss(boolean hide) {
        hideSelectionOnFocusLoss = hide;
    }

    public boolean isInMoveMode() {
        return moveMode;
    }

    public void setMoveMode(boolean moveMode, int position) {
        this.moveMode = moveMode;
        // Repositions the selection without calling the selected listener.
        setSelectedPosition(position, false, false);
    }

    /** Space between the items, in pixels. */
    public void setSpacing(int spacing) {
        // Each call adds another decoration rather than replacing the earlier one, and
        // RecyclerView adds up the offsets of all decorations.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                // nextKey shows the orientation: vertical lists get the space below each item,
                // horizontal lists to its right.
                if (nextKey == KeyEvent.KEYCODE_DPAD_DOWN) outRect.bottom = spacing;
                else outRect.right = spacing;
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        Selection selection = selection();
        if (selection != null) {
            // Losing focus hides the highlight unless hideSelectionOnFocusLoss is false. Setting
            // the same position again redraws that row.
            selection.shown = gainFocus || !hideSelectionOnFocusLoss;
            selection.setPosition(selection.position);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int position = getSelectedPosition();
        if (ViewHelper.isSelectKey(keyCode)) {
            // The select key is always consumed here. On key down a null result, outside move
            // mode, fires the long click with the list itself as the view.
            if (selectKey.onKeyEvent(event) == null && !moveMode && longClickListener != null && position >= 0) {
                longClickListener.onItemLongClick(this, position);
            }
            return true;
        }
        boolean previous = keyCode == previousKey;
        // Keys other than the select key and the two arrows of the orientation get RecyclerView's
        // default handling.
        if (!previous && keyCode != nextKey) return super.onKeyDown(keyCode, event);
        if (moveMode) {
            // The listener moves the item, and the list only scrolls to keep the selected position
            // in view; this method does not change the selection.
            if (moveListener != null) moveListener.onMoveItem(previous);
            scrollToPosition(getSelectedPosition());
        } else if (previous && position <= 0) {
            if (overScrollListener != null) overScrollListener.onOverScrollTop(true);
        } else if (!previous && getAdapter() != null && position >= getAdapter().getItemCount() - 1) {
            if (overScrollListener != null) overScrollListener.onOverScrollBottom(true);
        } else if (previous) {
            selectPrevious();
        } else {
            selectNext();
        }
        // Both arrows are consumed even when nothing moves, so these keys never move focus out of
        // the list.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!ViewHelper.isSelectKey(keyCode)) return super.onKeyUp(keyCode, event);
        // Releasing select in move mode leaves move mode and confirms the selected position.
        // Otherwise a short press clicks with the list itself as the view, not the row.
        boolean longPress = selectKey.onKeyEvent(event);
        int position = getSelectedPosition();
        if (moveMode) {
            moveMode = false;
            if (confirmListener != null) confirmListener.onConfirmPosition(position);
        } else if (!longPress && clickListener != null && position >= 0) {
            clickListener.onItemClick(this, position);
        }
        return true;
    }
}
