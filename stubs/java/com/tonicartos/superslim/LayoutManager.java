// Stand-in for superslim's LayoutManager (sectioned lists): a vertically scrolling RecyclerView layout
// manager that lays out every item, top to bottom. An item with GridSLM params of n > 1 columns and a
// width other than MATCH_PARENT takes 1/n of a row; other items take a whole row; a new section
// (another first position) starts a new row.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class LayoutManager extends RecyclerView.LayoutManager {
    private int scroll, contentHeight;

    public LayoutManager(Context context) { }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop(), rowHeight = 0, column = 0, columns = 1, section = -1;
        // Section headers get no special handling here: they scroll away with their items and
        // never stick to the top, as superslim's headers can.
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            GridSLM.LayoutParams grid = lp instanceof GridSLM.LayoutParams ? (GridSLM.LayoutParams) lp : null;
            int n = grid == null ? 1 : Math.max(1, grid.getNumColumns());
            int s = grid == null ? i : grid.getFirstPosition();
            boolean wholeRow = n == 1 || lp.width == ViewGroup.LayoutParams.MATCH_PARENT;
            if (column > 0 && (wholeRow || column >= columns || s != section)) {
                top += rowHeight;
                rowHeight = 0;
                column = 0;
            }
            columns = wholeRow ? 1 : n;
            section = s;
            int cellWidth = width / columns, left = getPaddingLeft() + column * cellWidth;
            child.measure(View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                    getChildMeasureSpec(getHeight(), getHeightMode(), 0, lp.height, true));
            layoutDecorated(child, left, top, left + cellWidth, top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            column++;
        }
        contentHeight = top + rowHeight + getPaddingBottom();
        int old = scroll;
        scroll = 0;
        scrollBy(old);
    }

    @Override
    public boolean canScrollVertically() { return true; }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy);
    }

    private int scrollBy(int dy) {
        int to = Math.max(0, Math.min(scroll + dy, contentHeight - getHeight()));
        int moved = to - scroll;
        offsetChildrenVertical(-moved);
        scroll = to;
        return moved;
    }
}
