// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. An axis with its label and tick-label styling; the bar chart's category
// axis is a plain Axis.
package net.droidsolutions.droidcharts.core.axis;

import android.graphics.Paint;

import net.droidsolutions.droidcharts.awt.Font;
import net.droidsolutions.droidcharts.common.RectangleInsets;

public class Axis {

    private final String label;
    private Font labelFont = new Font("sans-serif", 0, 12);
    private Font tickLabelFont = labelFont;
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tickLabelPaint = labelPaint;
    private double labelAngle;
    private RectangleInsets labelInsets = new RectangleInsets(2, 4, 2, 4);
    private RectangleInsets tickLabelInsets = new RectangleInsets(2, 4, 2, 4);

    public Axis(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabelFont(Font font) {
        labelFont = font;
    }

    public void setTickLabelFont(Font font) {
        tickLabelFont = font;
    }

    public void setLabelPaint(Paint paint) {
        labelPaint = paint;
    }

    public void setTickLabelPaint(Paint paint) {
        tickLabelPaint = paint;
    }

    /**
     * The label is drawn turned by this many degrees about its centre.
     */
    public void setLabelAngle(double degrees) {
        labelAngle = degrees;
    }

    public double getLabelAngle() {
        return labelAngle;
    }

    public RectangleInsets getLabelInsets() {
        return labelInsets;
    }

    public void setLabelInsets(RectangleInsets insets) {
        labelInsets = insets;
    }

    public RectangleInsets getTickLabelInsets() {
        return tickLabelInsets;
    }

    public void setTickLabelInsets(RectangleInsets insets) {
        tickLabelInsets = insets;
    }

    /**
     * These return a copy of the paint set for the text, with the typeface and size of its font.
     */
    public Paint labelTextPaint() {
        return textPaint(labelPaint, labelFont);
    }

    public Paint tickLabelTextPaint() {
        return textPaint(tickLabelPaint, tickLabelFont);
    }

    private static Paint textPaint(Paint paint, Font font) {
        Paint text = new Paint(paint);
        text.setTypeface(font.getTypeFace());
        text.setTextSize(font.getSize());
        return text;
    }
}
