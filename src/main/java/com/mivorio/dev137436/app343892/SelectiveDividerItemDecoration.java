/*
 * Reserves space for a divider drawable before list items in a RecyclerView, and draws it there,
 * in vertical or horizontal orientation. getItemOffsets and onDraw both ask isDividerVisible. That
 * method uses the item's view holder when it implements DividerProvider and showDividersByDefault
 * otherwise, so the reserved gap and the drawn divider stay in step. The drawable comes from the
 * theme's listDivider attribute at construction. An extra edge offset pads the first item after
 * the header and the last item.
 */
package com.mivorio.dev137436.app343892;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration that draws the list divider only before items whose view holder asks for one.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Its intrinsic height (vertical) or width (horizontal) sets both the size of the reserved gap
     * and the size drawn.
     */
    private Drawable divider;
    private int orientation;

    /**
     * Space placed on the leading side of an item, before its divider; set from the
     * material_padding dimension in the constructor.
     */
    private int dividerPadding = 0;
    /**
     * Extra space before the first content item and after the last one; the constructor sets it
     * equal to dividerPadding.
     */
    private int edgeOffset = 0;

    /**
     * When true, position 0 counts as a header, so the first content item is position 1.
     */
    private boolean hasHeader = true;
    /**
     * Used for view holders that don't implement DividerProvider; nothing in this class assigns
     * it, so it keeps the default false.
     */
    private boolean showDividersByDefault;

    // Implemented by view holders that decide whether a divider is drawn before them
    public interface DividerProvider {
        boolean shouldDrawDivider();
    }

    public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs, final int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted; anything else throws before
        // the field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    private boolean isDividerVisible(final View view, final RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);

        if (vh instanceof DividerProvider) {
            return ((DividerProvider)vh).shouldDrawDivider();
        } else {
            return showDividersByDefault;
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);

        int leadEdgeOffset;
        int trailEdgeOffset;
        // For example, with hasHeader true, position 1 gets edgeOffset on its leading side and
        // nothing on its trailing side.
        final boolean isFirstViewFromEdge = pos == (hasHeader ? 1 : 0);
        if (isFirstViewFromEdge) {
            leadEdgeOffset = edgeOffset;
            trailEdgeOffset = 0;
        } else {
            // Only reached when the view is not first from the edge, so a single item that is both
            // first and last gets only the leading offset.
            final boolean isLastView = pos == parent.getAdapter().getItemCount() - 1;
            if (isLastView) {
                trailEdgeOffset = edgeOffset;
                leadEdgeOffset = 0;
            } else {
                leadEdgeOffset = 0;
                trailEdgeOffset = 0;
            }
        }

        // Position 0 never gets a divider gap. With a divider, the leading side is the edge offset
        // plus dividerPadding plus the divider size; for example, vertical, a middle item, padding
        // 16 and divider height 1 give top 17 and bottom 0.
        if (pos > 0 && isDividerVisible(view, parent)) {
            leadEdgeOffset += dividerPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leadEdgeOffset + divider.getIntrinsicHeight(), 0, trailEdgeOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadEdgeOffset + divider.getIntrinsicWidth(), 0, trailEdgeOffset, 0);
            }
        } else {
            // With no divider only the edge offsets apply, and they are zero for middle items.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadEdgeOffset, 0, trailEdgeOffset);
            } else {
                outRect.set(leadEdgeOffset, 0, trailEdgeOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // don't draw divider for the first position of the view
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                // Same test as in getItemOffsets, so a divider is drawn only where a gap was
                // reserved. It fills the part of the gap next to the item, with the padding before
                // it.
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adds the child's animated translation, rounded to a whole pixel, so the
                    // divider moves with the item. It ends where the item starts, in the gap
                    // reserved before it.
                    final int top = child.getTop() - layoutParams.topMargin - dividerHeight + (int)(child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else { // Horizontal
            // Horizontal dividers span the parent's height inside its vertical padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            // don't draw divider for the first position of the view
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Mirrors the vertical case on the x axis: the divider ends at the item's left
                    // edge less its margin, shifted by the rounded translation.
                    final int left = child.getLeft() - layoutParams.leftMargin - dividerWidth + (int)(child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
