// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. The value axis of the bar chart: a range, a tick unit and the mapping of
// values to pixels.
package net.droidsolutions.droidcharts.core.axis;

import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleEdge;

import java.text.DecimalFormat;

public class NumberAxis extends Axis {

    /**
     * BarChartView stores every value raised by its shift of 200, so tick labels show the value
     * less 200.
     */
    private static final double LABEL_SHIFT = 200;

    /**
     * BarChartView always sets this false, and false is the only mode this axis has.
     */
    public boolean isVib;

    private boolean autoRange = true;
    private double lower = 0;
    private double upper = 1;
    private NumberTickUnit tickUnit = new NumberTickUnit(1);
    private final DecimalFormat format = new DecimalFormat("0.##");

    public NumberAxis(String label) {
        super(label);
    }

    /**
     * While auto range is on, every draw fits the range to the data; see CategoryPlot.draw.
     */
    public void setAutoRange(boolean auto) {
        autoRange = auto;
    }

    public boolean isAutoRange() {
        return autoRange;
    }

    public void setRange(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }

    /**
     * This moves the range so that its middle is the given value, keeping its length.
     */
    public void centerRange(double value) {
        double half = (upper - lower) / 2;
        lower = value - half;
        upper = value + half;
    }

    public void setTickUnit(NumberTickUnit unit) {
        tickUnit = unit;
    }

    public NumberTickUnit getTickUnit() {
        return tickUnit;
    }

    public String tickLabel(double value) {
        return format.format(value - LABEL_SHIFT);
    }

    /**
     * This returns the y pixel of the value when the range fills the height of the area: the
     * lower bound at its bottom edge, the upper bound at its top. The value axis lies on the left
     * edge of the vertical chart, the only edge there is.
     */
    public double valueToJava2D(double value, Rectangle2D area, RectangleEdge edge) {
        return area.getY() + area.getHeight() * (upper - value) / (upper - lower);
    }
}
