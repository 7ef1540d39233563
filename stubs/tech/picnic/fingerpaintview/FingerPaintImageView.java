// Stand-in for the picnic FingerPaintView library's FingerPaintImageView (not served here): an image view
// on which finger strokes are drawn in strokeColor. Strokes are painted into a copy of the image, which
// becomes the view's BitmapDrawable, so getDrawable() returns the picture with the strokes on it.
package tech.picnic.fingerpaintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FingerPaintImageView extends ImageView {
    /** Stroke width as seen on screen, in dp. */
    private static final float STROKE_WIDTH_DP = 6f;

    private static final class Stroke {
        final Path path = new Path();
        final int color;
        final float width;
        final float startX;
        final float startY;

        Stroke(int color, float width, float startX, float startY) {
            this.color = color;
            this.width = width;
            this.startX = startX;
            this.startY = startY;
            path.moveTo(startX, startY);
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Stroke> strokes = new ArrayList<>();
    private int strokeColor = Color.WHITE;
    private Bitmap original;
    private Bitmap painted;
    private Canvas canvas;
    private Matrix viewToBitmap;
    private Stroke current;
    private float lastX;
    private float lastY;

    public FingerPaintImageView(Context context) {
        this(context, null);
    }

    public FingerPaintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerPaintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    /** Applies to strokes drawn from now on. */
    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    /** Removes the last stroke. */
    public void undo() {
        if (strokes.isEmpty()) return;
        if (!showsPaintedBitmap()) {
            strokes.clear();
            return;
        }
        strokes.remove(strokes.size() - 1);
        current = null;
        painted.eraseColor(Color.TRANSPARENT);
        canvas.drawBitmap(original, 0, 0, null);
        for (Stroke stroke : strokes) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPoint(stroke.startX, stroke.startY, paint);
            canvas.drawPath(stroke.path, paint);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on an image paints here, whereas the library's view paints only while its
        // inEditMode is on.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!preparePainting()) return super.onTouchEvent(event);
                float[] p = toBitmap(event.getX(), event.getY());
                float width = viewToBitmap.mapRadius(
                        STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
                current = new Stroke(strokeColor, width, p[0], p[1]);
                strokes.add(current);
                paint.setColor(current.color);
                paint.setStrokeWidth(current.width);
                canvas.drawPoint(p[0], p[1], paint);
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (current == null) return false;
                paint.setColor(current.color);
                paint.setStrokeWidth(current.width);
                for (int h = 0; h < event.getHistorySize(); h++) {
                    lineTo(toBitmap(event.getHistoricalX(h), event.getHistoricalY(h)));
                }
                lineTo(toBitmap(event.getX(), event.getY()));
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void lineTo(float[] p) {
        current.path.lineTo(p[0], p[1]);
        canvas.drawLine(lastX, lastY, p[0], p[1], paint);
        lastX = p[0];
        lastY = p[1];
    }

    private boolean showsPaintedBitmap() {
        Drawable d = getDrawable();
        return painted != null && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == painted;
    }

    /**
     * Makes sure the shown drawable is our paintable copy of the current image, and works out how
     * view coordinates map onto its pixels. Returns false when there is no image to paint on.
     */
    private boolean preparePainting() {
        Drawable d = getDrawable();
        if (d == null) return false;
        if (!showsPaintedBitmap()) {
            Bitmap source = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            if (source == null) {
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getWidth();
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getHeight();
                if (w <= 0 || h <= 0) return false;
                source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Rect oldBounds = new Rect(d.getBounds());
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(source));
                d.setBounds(oldBounds);
            }
            strokes.clear();
            original = source;
            painted = source.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(painted);
            super.setImageDrawable(new BitmapDrawable(getResources(), painted));
            d = getDrawable();
        }
        Rect bounds = d.getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) return false;
        Matrix m = new Matrix();
        getImageMatrix().invert(m);
        m.preTranslate(-getPaddingLeft(), -getPaddingTop());
        m.postTranslate(-bounds.left, -bounds.top);
        m.postScale((float) painted.getWidth() / bounds.width(), (float) painted.getHeight() / bounds.height());
        viewToBitmap = m;
        return true;
    }

    private float[] toBitmap(float x, float y) {
        float[] p = {x, y};
        viewToBitmap.mapPoints(p);
        return p;
    }
}
