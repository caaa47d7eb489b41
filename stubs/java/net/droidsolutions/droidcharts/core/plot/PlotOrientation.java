// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. Bars stand upright; no other orientation is drawn.
package net.droidsolutions.droidcharts.core.plot;

public enum PlotOrientation {
    VERTICAL
}
