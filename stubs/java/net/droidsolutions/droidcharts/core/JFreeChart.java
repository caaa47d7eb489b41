// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. A chart is a title strip above a category plot.
package net.droidsolutions.droidcharts.core;

import android.graphics.Canvas;
import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.core.plot.CategoryPlot;

public class JFreeChart {

    private final String title;
    private final CategoryPlot plot;
    private Paint backgroundPaint;
    private Paint borderPaint;

    public JFreeChart(String title, CategoryPlot plot) {
        this.title = title;
        this.plot = plot;
    }

    public CategoryPlot getCategoryPlot() {
        return plot;
    }

    public void setBackgroundPaint(Paint paint) {
        backgroundPaint = paint;
    }

    public void setBorderPaint(Paint paint) {
        borderPaint = paint;
    }

    /**
     * The title strip is as tall as the header strip that BarChartView paints over it (2.2 times
     * the width of "00" in the tick-label font), plus half a line so that the top tick label stays
     * clear of the header. The plot fills the rest of the area.
     */
    public void draw(Canvas canvas, Rectangle2D area) {
        float x = (float) area.getX();
        float y = (float) area.getY();
        float w = (float) area.getWidth();
        float h = (float) area.getHeight();
        if (backgroundPaint != null) canvas.drawRect(x, y, x + w, y + h, backgroundPaint);

        Paint text = plot.getRangeAxis().tickLabelTextPaint();
        float strip = 2.2f * text.measureText("00") + text.getFontSpacing() / 2;
        canvas.drawText(title, x + (w - text.measureText(title)) / 2, y + strip / 2, text);
        plot.draw(canvas, x, y + strip, w, h - strip);

        if (borderPaint != null) {
            canvas.drawLines(new float[]{x, y, x + w, y, x + w, y, x + w, y + h,
                    x + w, y + h, x, y + h, x, y + h, x, y}, borderPaint);
        }
    }
}
