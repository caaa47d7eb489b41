// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. The distance between two ticks of the value axis.
package net.droidsolutions.droidcharts.core.axis;

public class NumberTickUnit {

    private final double size;

    public NumberTickUnit(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }
}
