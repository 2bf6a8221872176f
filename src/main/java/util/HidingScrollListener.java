/*
 * Turns vertical scroll deltas into a toolbar offset clamped to the range from 0 to the toolbar
 * height, and snaps that offset to fully shown or fully hidden when scrolling goes idle.
 * Subclasses receive each clamped offset in onMoved and the snapped state in onShow or onHide. The
 * offset and visibility live in this instance, so each list needs its own listener.
 */
package util;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Follows the list's scroll with a distance kept between 0 and the toolbar height, reported
 * through onMoved; when the scroll stops, it snaps with onShow or onHide.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
    private final int toolbarHeight;
    private int toolbarOffset = 0;
    private boolean controlsVisible = true;

    public HidingScrollListener(Context context) {
        toolbarHeight = UtilsMovilixa.getToolbarHeight(context);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (controlsVisible) {
                // Snaps by the half-height rule: with a height of 168 px, a shown toolbar hides
                // once the offset exceeds 84. A hidden toolbar shows again only when the offset
                // has dropped below 84.
                if (toolbarOffset > toolbarHeight / 2) setInvisible();
                else setVisible();
            } else {
                if (toolbarHeight - toolbarOffset > toolbarHeight / 2) setVisible();
                else setInvisible();
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A positive dy grows the offset and a negative one shrinks it. Example: with a height of
        // 168 and an offset of 150, a dy of 40 gives 168 rather than 190.
        toolbarOffset = Math.max(0, Math.min(toolbarHeight, toolbarOffset + dy));
        onMoved(toolbarOffset);
    }

    private void setVisible() {
        toolbarOffset = 0;
        controlsVisible = true;
        onShow();
    }

    private void setInvisible() {
        toolbarOffset = toolbarHeight;
        controlsVisible = false;
        onHide();
    }

    public abstract void onMoved(int distance);

    public abstract void onShow();

    public abstract void onHide();
}
