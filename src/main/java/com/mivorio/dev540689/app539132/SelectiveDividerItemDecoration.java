/*
 * Draws list dividers in a RecyclerView only before items whose view holder reports itself
 * selectable, and reserves space for them plus padding. The constructor reads the theme's
 * listDivider drawable and a padding dimension. getItemOffsets reserves room at the leading edge
 * of each selectable item past position 0, with an extra edge offset on the first content item and
 * on the last item. onDraw then paints the divider for selectable visible children after child
 * index 0. Both passes decide through isItemSelectable, so they agree on which items have a
 * divider.
 */
package com.mivorio.dev540689.app539132;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int padding;
    private boolean hasHeader;
    /**
     * Holders that don't implement Selectable use this value; it holds Java's default of false
     * unless assigned.
     */
    private boolean selectableByDefault;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The attribute array has one entry, so index 0 is listDivider; the TypedArray is recycled
        // straight after the drawable is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        // Only LinearLayoutManager's two orientations are accepted, because both passes branch on
        // exactly these two values.
        if(orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }

        // padding
        hasHeader = true;
        // The same dimension serves as the gap added above each divider and as the edge offset at
        // the ends of the list.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int edgeOffsetTop = 0;
        int edgeOffsetBottom = 0;

        int itemPos = parent.getChildLayoutPosition(view);
        // With a header at position 0, the first content item is position 1. Because of the
        // else-if, a list whose first content item is also its last gets only the leading offset.
        if(itemPos == (hasHeader?1:0)) {
            edgeOffsetTop = edgeOffset;
        } else if(itemPos == parent.getAdapter().getItemCount() - 1) {
            edgeOffsetBottom = edgeOffset;
        }

        // Position 0 never gets a divider, since a divider sits before its item.
        if(itemPos > 0 && isItemSelectable(view, parent)) {
            if(this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                // The leading inset is the divider size plus padding, plus the edge offset on the
                // first content item. Example with a 2px divider and 16px padding: item 1 gets
                // 2+16+16=34 on top, middle items get 18, and the last item gets 18 on top and 16
                // at the bottom.
                outRect.set(0, this.divider.getIntrinsicHeight() + (padding + edgeOffsetTop), 0, edgeOffsetBottom);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                // Horizontal lists use the same sums, with the leading edge on the left and the
                // trailing edge offset on the right.
                outRect.set(this.divider.getIntrinsicWidth() + (padding + edgeOffsetTop), 0, edgeOffsetBottom, 0);
            }
        } else if(this.orientation == LinearLayoutManager.VERTICAL) {
            // Non-selectable items keep only their edge offsets and get no divider gap.
            outRect.set(0, edgeOffsetTop, 0, edgeOffsetBottom);
        } else {
            outRect.set(edgeOffsetTop, 0, edgeOffsetBottom, 0);
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;
        if(this.orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();

            // The loop counts visible children, not adapter positions, and starts at 1 so the
            // first visible child gets no divider.
            for(int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if(isItemSelectable(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adding 0.5F before the int cast rounds the translation, so the divider
                    // follows items that are being animated.
                    int translationY = (int)(child.getTranslationY() + 0.5F);
                    // The divider spans the parent's padded width and runs from the child's top
                    // edge (less its top margin) down by the divider's intrinsic height.
                    top = child.getTop() - params.topMargin + translationY;
                    bottom = top + dividerHeight;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = this.divider.getIntrinsicWidth();

            for(int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if(isItemSelectable(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    int translationX = (int)(child.getTranslationX() + 0.5F);
                    // This mirrors the vertical case: the divider starts at the child's left edge
                    // less its left margin and spans the parent's padded height.
                    left = child.getLeft() - params.leftMargin + translationX;
                    right = left + dividerWidth;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }
        }

    }

    private boolean isItemSelectable(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        // Holders that implement Selectable decide for themselves; all others fall back to
        // selectableByDefault.
        return holder instanceof Selectable ? ((Selectable)holder).isSelectable() : this.selectableByDefault;
    }

    public interface Selectable {
        boolean isSelectable();
    }
}
