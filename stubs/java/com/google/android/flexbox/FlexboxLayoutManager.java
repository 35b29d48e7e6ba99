// Stand-in for Google flexbox-layout (com.google.android.flexbox): a layout manager on the support RecyclerView that lays items out in rows, wrapping to a new row when one is full, and scrolls vertically.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int alignItems = AlignItems.STRETCH;
    private int justifyContent = JustifyContent.FLEX_START;
    private int scrollY;
    private int contentHeight;

    public FlexboxLayoutManager(Context context) {
    }

    public void setAlignItems(int alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        int top = getPaddingTop();
        // Every item is bound and laid out on each pass. flexbox-layout instead fills and recycles
        // only the rows in view, and this stub's scrolling only offsets the views it already has.
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = outerWidth(child);
            if (!row.isEmpty() && rowWidth + width > maxWidth) {
                top += layoutRow(row, rowWidth, maxWidth, top);
                row.clear();
                rowWidth = 0;
            }
            row.add(child);
            rowWidth += width;
        }
        top += layoutRow(row, rowWidth, maxWidth, top);
        contentHeight = top + getPaddingBottom();
        int shift = Math.min(scrollY, Math.max(0, contentHeight - getHeight()));
        scrollY = 0;
        scrollVerticallyBy(shift, recycler, state);
    }

    private int layoutRow(List<View> row, int rowWidth, int maxWidth, int top) {
        int height = 0;
        for (View child : row) {
            height = Math.max(height, outerHeight(child));
        }
        // Only CENTER is honoured here. Any other justifyContent, such as FLEX_END or
        // SPACE_BETWEEN, lays the row from the start edge, unlike flexbox-layout.
        int left = getPaddingLeft() + (justifyContent == JustifyContent.CENTER ? Math.max(0, maxWidth - rowWidth) / 2 : 0);
        for (View child : row) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Any alignItems but STRETCH leaves children at the row top, so CENTER or FLEX_END act
            // as FLEX_START here.
            if (alignItems == AlignItems.STRETCH && outerHeight(child) < height) {
                int insets = getDecoratedMeasuredHeight(child) - child.getMeasuredHeight();
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height - insets - lp.topMargin - lp.bottomMargin, View.MeasureSpec.EXACTLY));
            }
            layoutDecoratedWithMargins(child, left, top, left + outerWidth(child), top + outerHeight(child));
            left += outerWidth(child);
        }
        return height;
    }

    private int outerWidth(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int outerHeight(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int delta = Math.max(-scrollY, Math.min(dy, Math.max(0, contentHeight - getHeight() - scrollY)));
        offsetChildrenVertical(-delta);
        scrollY += delta;
        return delta;
    }
}
