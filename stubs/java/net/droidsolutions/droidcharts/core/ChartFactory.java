// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. It builds a vertical bar chart on a dataset.
package net.droidsolutions.droidcharts.core;

import net.droidsolutions.droidcharts.core.axis.Axis;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;
import net.droidsolutions.droidcharts.core.plot.CategoryPlot;
import net.droidsolutions.droidcharts.core.plot.PlotOrientation;

public class ChartFactory {

    /**
     * The chart draws the dataset it is given, with the values it holds at each draw. The value
     * axis starts as the range from 0 to the value added last to the dataset: BarChartView adds its
     * range length just before it creates the chart, while the bands of its previous frame may
     * still be in the dataset. There is no legend, tooltip or link.
     */
    public static JFreeChart createBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
            DefaultCategoryDataset dataset, PlotOrientation orientation, boolean legend, boolean tooltips,
            boolean urls) {
        NumberAxis rangeAxis = new NumberAxis(valueAxisLabel);
        double length = dataset.getLastValue();
        rangeAxis.setRange(0, length > 0 ? length : 1);
        return new JFreeChart(title, new CategoryPlot(dataset, new Axis(categoryAxisLabel), rangeAxis));
    }
}
