/*
 * Draws one line along the right edge and one along the bottom edge inside every attached cell of
 * a RecyclerView. It draws in onDrawOver, so the lines sit on top of the cell content, and it sets
 * no item offsets, so cells keep their full size.
 */
package com.valbenia.minikeeper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;

/**
 * Thin dividers on the right and bottom edges of each cell of a grid, drawn over the cells.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size;

    public GridDividerItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.homeGrayText));
        // Line width in pixels is the screen density cut to an integer, but at least 1: density
        // 2.75 gives 2, and 0.75 gives 1.
        size = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(child.getRight() - size, child.getTop(), child.getRight(), child.getBottom(), paint);
            canvas.drawRect(child.getLeft(), child.getBottom() - size, child.getRight(), child.getBottom(), paint);
        }
    }
}
