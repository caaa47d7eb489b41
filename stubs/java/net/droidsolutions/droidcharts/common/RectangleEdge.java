// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. The edge of the plot an axis lies on; the vertical bar chart has its
// value axis on the left.
package net.droidsolutions.droidcharts.common;

public enum RectangleEdge {
    LEFT
}
