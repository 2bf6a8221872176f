/*
 * Shows an image in a view through one shared transform matrix and a running zoom factor. fitImage
 * resets both whenever the view is resized or given a new drawable. Every touch goes to a scale
 * detector and a gesture detector. The scale detector multiplies the matrix around the pinch
 * point, and the gesture detector pans the matrix and turns single taps into clicks.
 */
package com.ixrivik.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image that fits the view and can be zoomed with two fingers (up to MAX_ZOOM times) and moved
 * with one. It also shows file:///android_asset/ images. A single tap is a click; every zoom is
 * told to the ZoomStateListener.
 */
public class CustomZoomableImageView extends ImageView {

    public interface ZoomStateListener {
        void onZoom();
    }

    private static final String ASSET_PREFIX = "/android_asset/";
    private static final float MAX_ZOOM = 5f;

    /**
     * The transform given to setImageMatrix: fitImage rebuilds it, pinches and scrolls add to it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image; the clamp in onScale keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private ZoomStateListener zoomListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public CustomZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public CustomZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Needed so setImageMatrix is used as given instead of ImageView computing its own
        // scaling.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so cumulative zoom stays in range: at zoom 4 a factor of 1.5
                // becomes min(1.5, 5/4) = 1.25, giving zoom 5; at zoom 1 a factor of 0.8 becomes
                // max(1, 0.8) = 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                // Scaling about the focus point keeps the spot between the fingers still.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                if (zoomListener != null) {
                    zoomListener.onZoom();
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size the image does not pan.
                if (zoom > 1f) {
                    // Scroll distances run from the new finger position back to the old one, so
                    // they are negated to move the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public void setOnZoomImageViewListener(ZoomStateListener listener) {
        zoomListener = listener;
    }

    /** Opens asset URIs (file:///android_asset/...) itself and leaves the others to ImageView. */
    @Override
    public void setImageURI(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith(ASSET_PREFIX)) {
            // The asset name is the path after the prefix, e.g. /android_asset/maps/a.png opens
            // "maps/a.png".
            try (InputStream in = getContext().getAssets().open(uri.getPath().substring(ASSET_PREFIX.length()))) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                setImageDrawable(null);
            }
        } else {
            super.setImageURI(uri);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width is 0 and fitImage returns early, so fitting runs again once the
        // size is known.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and drops any zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // A drawable without an intrinsic width (reported as -1) has no size to fit.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        // Example: a 1000x500 view and a 2000x2000 image give min(0.5, 0.25) = 0.25, a 500x500
        // image and a shift of (250, 0).
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every event is consumed so the detectors receive the rest of each gesture.
        return true;
    }
}
