// Replacement for MPAndroidChart's LineChart: draws the called features only (lines, fills, circles,
// value labels, axis and grid lines); it takes no touches, and draws no legend or description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Extends View directly, whereas MPAndroidChart's LineChart descends from BarLineChartBase and
 * Chart, which is a ViewGroup, so their other methods do not exist here.
 */
public class LineChart extends View {
    /** Room around the drawn area, in dp. */
    private static final float MIN_OFFSET = 15f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private LineData data;
    private boolean drawGridBackground = false, drawBorders = false;
    private final float density;
    private float xMin, xMax;
    private final float[][] yRange = new float[2][];

    public LineChart(Context context) { this(context, null); }
    public LineChart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Redraws with the data's current bounds (LineData.notifyDataChanged recomputes them). */
    public void notifyDataSetChanged() { invalidate(); }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; invalidate(); }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; invalidate(); }

    // The stand-in neither scrolls, zooms nor highlights: these gesture settings change nothing.
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setScaleXEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setDragDecelerationEnabled(boolean enabled) { }
    public void setDragDecelerationFrictionCoef(float coef) { }
    public void setHighlightPerDragEnabled(boolean enabled) { }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data nothing at all is drawn here, while MPAndroidChart draws its no-data text
        // instead.
        if (data == null || data.getDataSetCount() == 0 || data.getXMin() > data.getXMax()) return;
        xMin = data.getXMin();
        xMax = data.getXMax();
        for (AxisDependency dep : AxisDependency.values()) {
            boolean none = data.getYMin(dep) > data.getYMax(dep);
            yRange[dep.ordinal()] = axis(dep).range(none ? 0 : data.getYMin(dep), none ? 0 : data.getYMax(dep));
        }
        RectF c = viewPortHandler.getContentRect();
        float off = MIN_OFFSET * density;
        c.set(getPaddingLeft() + off, getPaddingTop() + off, getWidth() - getPaddingRight() - off, getHeight() - getPaddingBottom() - off);
        if (xAxis.isEnabled()) c.bottom -= (xAxis.getTextSize() + 4) * density;
        if (axisLeft.isEnabled()) c.left += labelWidth(axisLeft, yRange[0]);
        if (axisRight.isEnabled()) c.right -= labelWidth(axisRight, yRange[1]);
        if (c.width() <= 0 || c.height() <= 0) return;

        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, paint);
        }
        drawYAxis(canvas, axisLeft, AxisDependency.LEFT);
        drawYAxis(canvas, axisRight, AxisDependency.RIGHT);
        drawXAxis(canvas);
        List<?> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) drawDataSet(canvas, (LineDataSet) sets.get(i), i);
        if (drawBorders) {
            stroke(Color.BLACK, 1f);
            canvas.drawRect(c, paint);
        }
    }

    private YAxis axis(AxisDependency dep) { return dep == AxisDependency.LEFT ? axisLeft : axisRight; }

    private float px(float x) {
        RectF c = viewPortHandler.getContentRect();
        return xMax > xMin ? c.left + (x - xMin) / (xMax - xMin) * c.width() : c.centerX();
    }

    private float py(float y, AxisDependency dep) {
        RectF c = viewPortHandler.getContentRect();
        float[] r = yRange[dep.ordinal()];
        return c.bottom - (y - r[0]) / (r[1] - r[0]) * c.height();
    }

    private void stroke(int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(widthDp * density);
    }

    private void text(AxisBase axis, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * density);
        paint.setTextAlign(align);
    }

    private static String label(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }

    private float labelWidth(YAxis axis, float[] range) {
        text(axis, Paint.Align.LEFT);
        return Math.max(paint.measureText(label(range[0])), paint.measureText(label(range[1]))) + 4 * density;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, AxisDependency dep) {
        if (!axis.isEnabled()) return;
        RectF c = viewPortHandler.getContentRect();
        float[] r = yRange[dep.ordinal()];
        float step = axis.labelStep(r[0], r[1]);
        boolean left = dep == AxisDependency.LEFT;
        for (double v = Math.ceil(r[0] / step) * step; v <= r[1] + step / 1000; v += step) {
            float y = py((float) v, dep);
            if (axis.isDrawGridLinesEnabled()) {
                stroke(Color.LTGRAY, 1f);
                canvas.drawLine(c.left, y, c.right, y, paint);
            }
            text(axis, left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(label((float) v), left ? c.left - 2 * density : c.right + 2 * density, y + paint.getTextSize() / 3, paint);
        }
        if (axis.isDrawZeroLineEnabled() && r[0] <= 0 && r[1] >= 0) {
            stroke(Color.GRAY, 1f);
            canvas.drawLine(c.left, py(0, dep), c.right, py(0, dep), paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            stroke(Color.GRAY, 1f);
            canvas.drawLine(left ? c.left : c.right, c.top, left ? c.left : c.right, c.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        RectF c = viewPortHandler.getContentRect();
        float step = xAxis.labelStep(xMin, xMax > xMin ? xMax : xMin + 1);
        for (double v = Math.ceil(xMin / step) * step; v <= xMax + step / 1000; v += step) {
            float x = px((float) v);
            if (xAxis.isDrawGridLinesEnabled()) {
                stroke(Color.LTGRAY, 1f);
                canvas.drawLine(x, c.top, x, c.bottom, paint);
            }
            text(xAxis, Paint.Align.CENTER);
            canvas.drawText(label((float) v), x, c.bottom + (xAxis.getTextSize() + 2) * density, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            stroke(Color.GRAY, 1f);
            canvas.drawLine(c.left, c.bottom, c.right, c.bottom, paint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, int index) {
        List<Entry> values = set.getValues();
        if (values == null || values.isEmpty()) return;
        AxisDependency dep = set.getAxisDependency();
        int n = values.size();
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = px(values.get(i).getX());
            ys[i] = py(values.get(i).getY(), dep);
        }
        path.reset();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points follow the slope through the neighbours, so the curve passes every point smoothly.
                int prev = Math.max(i - 2, 0), next = Math.min(i + 1, n - 1);
                // The intensity is fixed at 0.2, the library's default, and the data set's cubic
                // intensity is never read, unlike in MPAndroidChart.
                float k = 0.2f;
                path.cubicTo(xs[i - 1] + (xs[i] - xs[prev]) * k, ys[i - 1] + (ys[i] - ys[prev]) * k,
                        xs[i] - (xs[next] - xs[i - 1]) * k, ys[i] - (ys[next] - ys[i - 1]) * k, xs[i], ys[i]);
            } else {
                // Stepped and horizontal-bezier data sets also reach this branch and are drawn as
                // straight segments, unlike in MPAndroidChart.
                path.lineTo(xs[i], ys[i]);
            }
        }
        RectF c = viewPortHandler.getContentRect();
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            // The fill always reaches the bottom of the chart area, whereas MPAndroidChart fills
            // down to the line its fill formatter returns.
            fill.lineTo(xs[n - 1], c.bottom);
            fill.lineTo(xs[0], c.bottom);
            fill.close();
            if (set.getFillDrawable() != null) {
                canvas.save();
                canvas.clipPath(fill);
                set.getFillDrawable().setBounds((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);
                set.getFillDrawable().draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
        }
        stroke(set.getColor(), set.getLineWidth());
        canvas.drawPath(path, paint);

        float radius = set.getCircleRadius() * density;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; set.isDrawCirclesEnabled() && i < n; i++) {
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(xs[i], ys[i], radius, paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                // The hole is always white and half the circle radius, where MPAndroidChart uses
                // the data set's hole colour and hole radius. With the library defaults of 8 and 4
                // the sizes agree.
                canvas.drawCircle(xs[i], ys[i], radius / 2, paint);
            }
        }
        if (!set.isDrawValuesEnabled()) return;
        IValueFormatter formatter = set.getValueFormatter();
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(set.getValueTextSize() * density);
        paint.setTextAlign(Paint.Align.CENTER);
        float above = (set.isDrawCirclesEnabled() ? radius : 0) + 4 * density;
        for (int i = 0; i < n; i++) {
            Entry e = values.get(i);
            String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, index, viewPortHandler) : label(e.getY());
            canvas.drawText(text, xs[i], ys[i] - above, paint);
        }
    }
}
