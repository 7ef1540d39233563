// Stand-in for the flask colour picker library's ColorPickerView (not served here): a small working
// chooser that shows a grid of colour swatches (a row of greys, then `density` hues at three shades);
// tapping a swatch selects it.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's view, which draws a colour wheel, this stub offers only a fixed swatch
 * grid, so tapping can pick just those ROWS * columns colours.
 */
public class ColorPickerView extends View {
    /** The library's wheel styles; this stand-in draws the same swatch grid for each. */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private static final int ROWS = 4;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private int columns = 10;
    private int[] swatches;
    private int selectedIndex = -1;
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context) {
        super(context);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        buildSwatches();
    }

    /** Number of hues (and grey steps) across the grid. */
    public void setDensity(int density) {
        // A density of 30 becomes 24 columns, and 1 becomes 2, so the grey step below never
        // divides by zero. Rebuilding the grid then re-finds the selected colour, which may now
        // match no swatch.
        columns = Math.max(2, Math.min(density, 24));
        buildSwatches();
        setSelectedColor(selectedColor);
        requestLayout();
    }

    public void setInitialColor(int color) {
        setSelectedColor(color);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    private void buildSwatches() {
        swatches = new int[ROWS * columns];
        for (int c = 0; c < columns; c++) {
            int grey = Math.round(255f * (columns - 1 - c) / (columns - 1));
            swatches[c] = Color.rgb(grey, grey, grey);
            float hue = 360f * c / columns;
            swatches[columns + c] = Color.HSVToColor(new float[] {hue, 1f, 1f});
            swatches[2 * columns + c] = Color.HSVToColor(new float[] {hue, 0.45f, 1f});
            swatches[3 * columns + c] = Color.HSVToColor(new float[] {hue, 1f, 0.55f});
        }
    }

    private void setSelectedColor(int color) {
        selectedColor = color;
        // A colour that is not in the grid stays as the selected colour but highlights no swatch.
        selectedIndex = -1;
        for (int i = 0; i < swatches.length; i++) {
            if (swatches[i] == color) {
                selectedIndex = i;
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.round(columns * 32 * getResources().getDisplayMetrics().density);
        }
        int cell = width / columns;
        setMeasuredDimension(width, resolveSize(cell * ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = (float) getWidth() / columns;
        float cellH = (float) getHeight() / ROWS;
        for (int i = 0; i < swatches.length; i++) {
            float left = (i % columns) * cellW;
            float top = (i / columns) * cellH;
            fill.setColor(swatches[i]);
            canvas.drawRect(left, top, left + cellW, top + cellH, fill);
        }
        if (selectedIndex >= 0) {
            float left = (selectedIndex % columns) * cellW;
            float top = (selectedIndex / columns) * cellH;
            float inset = border.getStrokeWidth() / 2;
            border.setColor(Color.WHITE);
            canvas.drawRect(left + inset, top + inset, left + cellW - inset, top + cellH - inset, border);
            border.setColor(Color.BLACK);
            float in2 = inset * 3;
            canvas.drawRect(left + in2, top + in2, left + cellW - in2, top + cellH - in2, border);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int col = (int) (event.getX() * columns / Math.max(1, getWidth()));
                int row = (int) (event.getY() * ROWS / Math.max(1, getHeight()));
                if (col >= 0 && col < columns && row >= 0 && row < ROWS) {
                    setSelectedColor(swatches[row * columns + col]);
                    for (OnColorSelectedListener listener : listeners) {
                        listener.onColorSelected(selectedColor);
                    }
                }
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
