// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. The values of a bar chart: one band per distinct key pair, each band
// holding one value per layer, and tick labels for chosen band indices.
package net.droidsolutions.droidcharts.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DefaultCategoryDataset {

    private final HashMap<String, Integer> bandIndex = new HashMap<String, Integer>();
    private final ArrayList<double[]> bands = new ArrayList<double[]>();
    private final HashMap<Integer, String> labels = new HashMap<Integer, String>();
    private int layers = 1;
    private double lastValue = Double.NaN;

    /**
     * This sets how many values each band added from now on holds: the measured value in layer 0
     * and the reference layers after it.
     */
    public void setReferenceData(int layers) {
        this.layers = layers;
    }

    public void addValue(double value, String key, String column) {
        addValue(value, key, column, 0);
    }

    /**
     * The first value of a new key pair opens a new band after the others; a key pair already
     * there addresses the same band.
     */
    public void addValue(double value, String key, String column, int layer) {
        String pair = key + '\n' + column;
        Integer band = bandIndex.get(pair);
        if (band == null) {
            band = bands.size();
            bandIndex.put(pair, band);
            double[] values = new double[layers];
            Arrays.fill(values, Double.NaN);
            bands.add(values);
        }
        bands.get(band)[layer] = value;
        lastValue = value;
    }

    /**
     * This removes all bands and values. The labels stay.
     */
    public void clear() {
        bandIndex.clear();
        bands.clear();
        lastValue = Double.NaN;
    }

    public void setLabel(int band, String text) {
        labels.put(band, text);
    }

    public void clearLabels() {
        labels.clear();
    }

    public int getBandCount() {
        return bands.size();
    }

    /**
     * This returns NaN for a layer the band has no value in.
     */
    public double getValue(int band, int layer) {
        double[] values = bands.get(band);
        return layer < values.length ? values[layer] : Double.NaN;
    }

    /**
     * This returns null for a band without label.
     */
    public String getLabel(int band) {
        return labels.get(band);
    }

    /**
     * This is the value added last, NaN when nothing was added since the last clear.
     */
    public double getLastValue() {
        return lastValue;
    }
}
