// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. The plot lays out the value axis on the left and the category axis
// below, and draws background, gridlines, tick labels and, through its renderer, the bars.
package net.droidsolutions.droidcharts.core.plot;

import android.graphics.Canvas;
import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.common.RectangleInsets;
import net.droidsolutions.droidcharts.core.axis.Axis;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;
import net.droidsolutions.droidcharts.core.renderer.BarRenderer;

/**
 * Each draw refits the range to the data when auto range is on, sizes the data area from the
 * measured tick labels, draws gridlines and value labels, lets the renderer draw the bars in that
 * area, then draws the axis lines and the band labels over them.
 */
public class CategoryPlot {

    private final DefaultCategoryDataset dataset;
    private final Axis domainAxis;
    private final NumberAxis rangeAxis;
    private final BarRenderer renderer = new BarRenderer();
    private Paint backgroundPaint;
    private Paint rangeGridlinePaint = new Paint();

    /**
     * The plot keeps the dataset itself, so values added later are drawn too.
     */
    public CategoryPlot(DefaultCategoryDataset dataset, Axis domainAxis, NumberAxis rangeAxis) {
        this.dataset = dataset;
        this.domainAxis = domainAxis;
        this.rangeAxis = rangeAxis;
    }

    public BarRenderer getRenderer() {
        return renderer;
    }

    public Axis getDomainAxis() {
        return domainAxis;
    }

    public NumberAxis getRangeAxis() {
        return rangeAxis;
    }

    public RectangleEdge getRangeAxisEdge() {
        // This stub always returns LEFT, while JFreeChart works the edge out from the range axis
        // location and the plot orientation.
        return RectangleEdge.LEFT;
    }

    public void setBackgroundPaint(Paint paint) {
        backgroundPaint = paint;
    }

    public void setRangeGridlinePaint(Paint paint) {
        rangeGridlinePaint = paint;
    }

    /**
     * This plot shows no crosshairs and no vertical gridlines; these setters only accept the
     * paint.
     */
    public void setDomainCrosshairPaint(Paint paint) {
    }

    public void setRangeCrosshairPaint(Paint paint) {
    }

    public void setDomainGridlinePaint(Paint paint) {
    }

    public void draw(Canvas canvas, float x, float y, float w, float h) {
        // Unlike JFreeChart's auto range, this adds no margin. The range runs from min(0, smallest
        // value) to max(0, largest value), and an empty dataset gives 0 to 1.
        if (rangeAxis.isAutoRange()) {
            double lower = 0, upper = 0;
            for (int i = 0; i < dataset.getBandCount(); i++) {
                for (int layer = 0; !Double.isNaN(dataset.getValue(i, layer)); layer++) {
                    lower = Math.min(lower, dataset.getValue(i, layer));
                    upper = Math.max(upper, dataset.getValue(i, layer));
                }
            }
            rangeAxis.setRange(lower, upper > lower ? upper : lower + 1);
        }

        // value axis: ticks at the multiples of the tick unit inside the range
        double unit = rangeAxis.getTickUnit().getSize();
        double firstTick = Math.ceil(rangeAxis.getLowerBound() / unit - 1e-9) * unit;
        int ticks = (int) Math.floor((rangeAxis.getUpperBound() - firstTick) / unit + 1e-9) + 1;
        Paint rangeText = rangeAxis.tickLabelTextPaint();
        RectangleInsets ri = rangeAxis.getTickLabelInsets();
        float labelWidth = 0;
        for (int k = 0; k < ticks; k++) {
            labelWidth = Math.max(labelWidth, rangeText.measureText(rangeAxis.tickLabel(firstTick + k * unit)));
        }

        // category axis: a line of tick labels, then the axis label
        Paint domainText = domainAxis.tickLabelTextPaint();
        Paint labelText = domainAxis.labelTextPaint();
        RectangleInsets di = domainAxis.getTickLabelInsets();
        RectangleInsets li = domainAxis.getLabelInsets();
        float tickBand = (float) (di.getTop() + domainText.getFontSpacing() + di.getBottom());
        float labelBand = domainAxis.getLabel().length() == 0 ? 0
                : (float) (li.getTop() + labelText.getFontSpacing() + li.getBottom());

        float left = (float) (x + ri.getLeft() + labelWidth + ri.getRight());
        float right = (float) (x + w - ri.getRight());
        float bottom = y + h - tickBand - labelBand;
        Rectangle2D data = new Rectangle2D.Double(left, y, right - left, bottom - y);

        if (backgroundPaint != null) canvas.drawRect(left, y, right, bottom, backgroundPaint);
        Paint.FontMetrics fm = rangeText.getFontMetrics();
        for (int k = 0; k < ticks; k++) {
            double value = firstTick + k * unit;
            float ty = (float) rangeAxis.valueToJava2D(value, data, RectangleEdge.LEFT);
            canvas.drawLine(left, ty, right, ty, rangeGridlinePaint);
            String text = rangeAxis.tickLabel(value);
            canvas.drawText(text, (float) (left - ri.getRight()) - rangeText.measureText(text),
                    ty - (fm.ascent + fm.descent) / 2, rangeText);
        }

        renderer.draw(canvas, data, dataset, rangeAxis);
        canvas.drawLine(left, y, left, bottom, rangeGridlinePaint);
        canvas.drawLine(left, bottom, right, bottom, rangeGridlinePaint);

        // tick labels only under the bands that have one
        int n = dataset.getBandCount();
        float baseline = (float) (bottom + di.getTop()) - domainText.getFontMetrics().ascent;
        for (int i = 0; i < n; i++) {
            String text = dataset.getLabel(i);
            if (text == null) continue;
            float cx = left + (i + 0.5f) * (right - left) / n;
            canvas.drawText(text, cx - domainText.measureText(text) / 2, baseline, domainText);
        }

        if (labelBand > 0) {
            Paint.FontMetrics lm = labelText.getFontMetrics();
            float cx = (left + right) / 2;
            float cy = (float) (bottom + tickBand + li.getTop()) + labelText.getFontSpacing() / 2;
            canvas.save();
            canvas.rotate((float) domainAxis.getLabelAngle(), cx, cy);
            canvas.drawText(domainAxis.getLabel(), cx - labelText.measureText(domainAxis.getLabel()) / 2,
                    cy - (lm.ascent + lm.descent) / 2, labelText);
            canvas.restore();
        }
    }
}
