// Stand-in for the L4 Digital FastScroll library (com.l4digital.fastscroll), which is not served:
// a RecyclerView with a handle on its right edge; dragging it jumps through the list and shows the
// section text of the reached item when the adapter is a FastScroller.SectionIndexer.
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean dragging;
    private String section;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The handle strip is the right 24dp of the list, and only while the list can scroll. */
    private boolean onStrip(float x) {
        return x >= getWidth() - 24 * density && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && onStrip(e.getX())) return true;
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && onStrip(e.getX())) dragging = true;
        if (!dragging) return super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            section = null;
        } else {
            scrollToFraction(e.getY() / getHeight());
        }
        invalidate();
        return true;
    }

    /** Jumps to the item at this fraction of the list (0 top, 1 bottom) and takes its section. */
    private void scrollToFraction(float fraction) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) return;
        int position = Math.max(0, Math.min(adapter.getItemCount() - 1, (int) (fraction * adapter.getItemCount())));
        scrollToPosition(position);
        section = adapter instanceof FastScroller.SectionIndexer
                ? ((FastScroller.SectionIndexer) adapter).getSectionText(position) : null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range <= 0) return;
        float handleHeight = 48 * density;
        float top = (getHeight() - handleHeight) * computeVerticalScrollOffset() / range;
        canvas.drawRect(getWidth() - 8 * density, top, getWidth(), top + handleHeight, handlePaint);
        if (dragging && section != null && !section.isEmpty()) {
            float radius = 28 * density;
            float cx = getWidth() - 24 * density - radius;
            float cy = Math.max(radius, top + handleHeight / 2);
            canvas.drawCircle(cx, cy, radius, bubblePaint);
            canvas.drawText(section, cx, cy + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
