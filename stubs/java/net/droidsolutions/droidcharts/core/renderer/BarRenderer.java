// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. It draws the bands of the dataset: layer 0 is the measured bar, layer 1
// the reference and layer 2 the cursor bar, shown at the cursor band only.
package net.droidsolutions.droidcharts.core.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;

import java.util.HashMap;

public class BarRenderer {

    /**
     * true draws the reference as a limit mark across the bar, false as a second bar beside it.
     */
    public boolean useMaxStyle = true;

    /**
     * The band whose cursor bar (layer 2) is drawn.
     */
    public int CursorPosition;

    private double itemMargin = 0.2;
    private Paint itemLabelPaint;
    private final HashMap<Long, Paint> paints = new HashMap<Long, Paint>();
    private final Paint defaultPaint = new Paint();
    private double bandWidth;
    private double cursorX = -1;

    public BarRenderer() {
        defaultPaint.setColor(Color.GRAY);
    }

    /**
     * Item labels are not shown; the paint is only kept.
     */
    public void setItemLabelPaint(Paint paint) {
        itemLabelPaint = paint;
    }

    /**
     * The share of each band's width left free around its bars.
     */
    public void setItemMargin(double margin) {
        itemMargin = margin;
    }

    /**
     * The paint may be set before the band has values.
     */
    public void SetItemPaint(int band, int layer, Paint paint) {
        paints.put(((long) band << 32) | layer, paint);
    }

    /**
     * The width of one band in pixels at the last draw.
     */
    public double GetScaleXParam() {
        return bandWidth;
    }

    /**
     * The x pixel of the middle of the cursor band at the last draw, -1 before any band was drawn.
     */
    public double GetCursorXCoordinate() {
        return cursorX;
    }

    public void draw(Canvas canvas, Rectangle2D area, DefaultCategoryDataset dataset, NumberAxis axis) {
        int n = dataset.getBandCount();
        if (n == 0) return;
        bandWidth = area.getWidth() / n;
        cursorX = area.getX() + (CursorPosition + 0.5) * bandWidth;
        double barWidth = bandWidth * (1 - itemMargin);

        // Side by side, the reference bar gets its own half only when some reference shows.
        boolean pairs = false;
        if (!useMaxStyle) {
            for (int i = 0; i < n; i++) {
                if (dataset.getValue(i, 1) > axis.getLowerBound()) pairs = true;
            }
        }

        for (int i = 0; i < n; i++) {
            double bandLeft = area.getX() + i * bandWidth;
            double left = bandLeft + (bandWidth - barWidth) / 2;
            if (i == CursorPosition) {
                bar(canvas, area, axis, bandLeft, bandLeft + bandWidth, dataset.getValue(i, 2), paint(i, 2));
            }
            double reference = dataset.getValue(i, 1);
            if (pairs) {
                bar(canvas, area, axis, left, left + barWidth / 2, dataset.getValue(i, 0), paint(i, 0));
                bar(canvas, area, axis, left + barWidth / 2, left + barWidth, reference, paint(i, 1));
            } else {
                bar(canvas, area, axis, left, left + barWidth, dataset.getValue(i, 0), paint(i, 0));
                if (useMaxStyle && reference >= axis.getLowerBound() && reference <= axis.getUpperBound()) {
                    double y = axis.valueToJava2D(reference, area, RectangleEdge.LEFT);
                    double half = Math.max(1, barWidth / 12);
                    canvas.drawRect((float) left, (float) (y - half), (float) (left + barWidth), (float) (y + half), paint(i, 1));
                }
            }
        }
    }

    private Paint paint(int band, int layer) {
        Paint paint = paints.get(((long) band << 32) | layer);
        return paint != null ? paint : defaultPaint;
    }

    /**
     * A bar rises from the bottom of the area to its value; a value above the range fills the
     * height, one below it (or none) shows nothing.
     */
    private static void bar(Canvas canvas, Rectangle2D area, NumberAxis axis, double left, double right, double value, Paint paint) {
        if (Double.isNaN(value) || value <= axis.getLowerBound()) return;
        double top = Math.max(area.getY(), axis.valueToJava2D(value, area, RectangleEdge.LEFT));
        canvas.drawRect((float) left, (float) top, (float) right, (float) (area.getY() + area.getHeight()), paint);
    }
}
