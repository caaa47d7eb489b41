// A small stand-in for the droidcharts chart library, written for lantedor.ba.windows.BarChartView;
// not the library itself. A font is a typeface and a text size in pixels.
package net.droidsolutions.droidcharts.awt;

import android.graphics.Typeface;

public class Font {

    private final Typeface typeface;
    private final int size;

    /**
     * The style uses the same numbers as Typeface: 0 plain, 1 bold, 2 italic, 3 both.
     */
    public Font(String name, int style, int size) {
        this.typeface = Typeface.create(name, style);
        this.size = size;
    }

    public Typeface getTypeFace() {
        return typeface;
    }

    public int getSize() {
        return size;
    }
}
