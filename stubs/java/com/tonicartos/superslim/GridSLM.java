// Stand-in for superslim's GridSLM (grid section layout): its id and the layout params that
// superslim's LayoutManager (the stand-in beside this file) reads.
package com.tonicartos.superslim;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public final class GridSLM {
    public static final int ID = 2;

    private GridSLM() { }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        private int slm = ID, numColumns = 1, columnWidth, firstPosition;

        public LayoutParams(ViewGroup.LayoutParams source) { super(source); }
        public LayoutParams(ViewGroup.MarginLayoutParams source) { super(source); }

        /** The same params if they already are these, else a copy (with margins) that can keep the values. */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source instanceof LayoutParams) return (LayoutParams) source;
            if (source instanceof ViewGroup.MarginLayoutParams) return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            return new LayoutParams(source);
        }

        public void setSlm(int slm) { this.slm = slm; }
        public int getSlm() { return slm; }
        public void setNumColumns(int numColumns) { this.numColumns = numColumns; }
        public int getNumColumns() { return numColumns; }
        public void setColumnWidth(int columnWidth) { this.columnWidth = columnWidth; }
        public int getColumnWidth() { return columnWidth; }

        /** Position of the first item (the header) of this item's section. */
        public void setFirstPosition(int firstPosition) { this.firstPosition = firstPosition; }
        public int getFirstPosition() { return firstPosition; }
    }
}
