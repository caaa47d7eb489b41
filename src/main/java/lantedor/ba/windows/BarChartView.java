/*
 * Draws a bar chart of per-band levels with the droidcharts port of JFreeChart and lets the user
 * pick one bar with a cursor. Callers pass values in through SetData and SetReferensData, which
 * store them raised by shift. Each onDraw then rebuilds the whole view: it sizes paints to the
 * screen, chooses tick labels by bar count, builds a fresh chart, fills three series per bar
 * through fillDataset, centres the range axis on the data maximum, and draws a header strip with
 * the cursor texts. The cursor index is static and so shared by every instance. Step methods and
 * touch threads move it under a class-wide lock, and the touch threads learn the bar width from
 * one redraw.
 */
package lantedor.ba.windows;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import net.droidsolutions.droidcharts.awt.Font;
import net.droidsolutions.droidcharts.awt.Rectangle2D;
import net.droidsolutions.droidcharts.common.RectangleInsets;
import net.droidsolutions.droidcharts.core.ChartFactory;
import net.droidsolutions.droidcharts.core.JFreeChart;
import net.droidsolutions.droidcharts.core.axis.NumberAxis;
import net.droidsolutions.droidcharts.core.axis.NumberTickUnit;
import net.droidsolutions.droidcharts.core.data.DefaultCategoryDataset;
import net.droidsolutions.droidcharts.core.plot.CategoryPlot;
import net.droidsolutions.droidcharts.core.plot.PlotOrientation;
import net.droidsolutions.droidcharts.core.renderer.BarRenderer;

import lantedor.ba.AssManager;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.Labels;

/**
 * A View that owns one dataset and rebuilds its chart on every draw, and that exposes cursor,
 * range and label settings to its caller. Data values kept in fields are on the shifted scale.
 * Everything shown to the user, and every threshold comparison, first subtracts shift again, so a
 * maintainer changing either side must keep the two in step.
 */
public class BarChartView extends View {

    /**
     * Index of the selected bar. Because it is static, every BarChartView shares one cursor, which
     * is why the step methods and SetCursorString lock on BarChartView.class rather than on the
     * instance. It must be below data.Size before SetCursorString, getFrequencyLabel or the status
     * lookup index arrays with it.
     */
    private static int cursor;
    /**
     * Text size in pixels for labels and header texts. The 36 here only holds until the first
     * setPaints call, which recomputes it from the screen size on every draw.
     */
    private static int fontSize = 36;
    /**
     * Larger text size for the value and reference header texts. setPaints starts it at fontSize
     * and grows it further on every draw.
     */
    private static int fontSizeBig = 44;
    /**
     * Static fonts that GetChartFont and GetLabelFont return. setPaints replaces both with
     * fontSize-based fonts on every draw, so callers always get the size from the most recent
     * draw, or the 36-pixel default before any draw.
     */
    private static Font _fontChart = new Font("Courier", 1, fontSize);
    private static Font _fontLabel = new Font("Courier", 1, fontSize);
    /**
     * Dataset kept across draws. Each onDraw builds a new chart around this same object and then
     * clears and refills it, so its contents between draws are those of the last pass.
     */
    DefaultCategoryDataset dataS;
    private Rect mRect;
    private Paint bg;
    /**
     * When true, fillDataset paints the cursor series with gpWhite instead of gpCoursor.
     */
    private boolean movingCursor;
    /**
     * Prefix for the reference text, Max by default. When it is empty, the reference shows as a
     * bare number in gpSpectrumR at the larger size instead of as "label: value" in
     * gpSpectrumMaxLabel.
     */
    public String RefLabel;
    /**
     * Copied onto the renderer on each draw, so a change takes effect at the next onDraw.
     */
    public boolean useMaxStyle;

    /**
     * Offset set to 200 in the constructor. It is added to every stored data and reference value
     * and subtracted wherever a value is displayed, rounded or compared with an axis threshold.
     */
    private final double shift;
    private final boolean lockMoving = true;

    /**
     * Countdown of extra redraws. While it is above zero, each onDraw requests one more, so the
     * first appearance is followed by six more passes that re-read the renderer's coordinates.
     */
    private int firstInvalidate = 6;

    /**
     * Per-bar text indexed like data. A non-empty entry at the cursor becomes Message and replaces
     * the header title.
     */
    private String[] status;
    /**
     * Chooses between two label sets for the 7-bar layout, both in the tick labels and in
     * getFrequencyLabel. A value of 2 picks one set and any other value picks the other.
     */
    private int labelVersion;

    /**
     * Starts at 16. RangeLeft does nothing while it holds that value.
     */
    private int zoomX;
    /**
     * Horizontal offset counter changed by RangeLeft and RangeRight. After any RangeRight call it
     * is zero or above, because RangeRight subtracts only when rangeX is at least the amount and
     * otherwise resets it to 0.
     */
    private int rangeX;
    private int minZoomX;

    /**
     * Title text drawn centred in the header. SetCursorString rebuilds it from status, and a
     * failing touch thread overwrites it with its exception message until the next rebuild.
     */
    public String Message;

    /**
     * Header texts for the cursor: band name, measured value and reference. SetCursorString
     * rebuilds all three and onDraw draws them.
     */
    private String cursorStringPosition;
    private String cursorStringValue;
    private String cursorStringReference;

    /**
     * Supplies the start activity, which this view uses for its Context, the screen size, the
     * decimal-separator choice and logging.
     */
    private AssManager aManager;

    /**
     * Recreated on every onDraw. fillDataset reads its plot, so fillDataset must run after the
     * chart is built.
     */
    private JFreeChart chart;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the view.
     * Cursor string reloads and invalidation requests go through it, which keeps them in posting
     * order.
     */
    private Handler mHandler;
    /**
     * ReverberationTime switches values to two decimals, appends " [s]" to status messages, uses
     * its own axis range and draws the time title. Any other type uses one decimal, the
     * threshold-based range and the LZeq title.
     */
    private SoundLevel.SoundLevelType mSLType;

    /**
     * Bars on the shifted scale. Its Size selects the category names, tick labels, band names and
     * the cursor's upper limit.
     */
    private DoubleArray data;
    /**
     * Optional reference values on the same shifted scale. fillDataset draws them as series 1 only
     * when their Size equals data.Size, while SetCursorString reads them at the cursor index
     * regardless.
     */
    private DoubleArray dataRef;
    /**
     * Paints rebuilt by setPaints on each draw, for the bar, total, reference and cursor series,
     * the header texts, the axis texts and the white background.
     */
    private Paint gpSpectrumR, gpSpectrum, gpText, gpTextCursor;
    Paint gpCoursor;
    private Paint gpLabel;
    private Paint gpRedLabel;
    private Paint gpSpectrumMaxLabel;
    Paint gpWhite;
    Paint gpX;
    Paint gpTotal;
    /**
     * Value of the extra "1Hz" entry added to dataS at the start of each draw. The reverberation
     * branch sets it to 3 or 6, and the new value is first used on the following draw.
     */
    private double rangeSize;
    /**
     * Ends up as 250 after the constructor. It is added to step to give the centre of the range
     * axis.
     */
    private double upSize;
    private double krok;
    /**
     * Pixel distance between neighbouring bars, learned by OnClick after one cursor step. It stays
     * 0 until then, and at 0 CursorRight(double) and CursorLeft(double) move nothing.
     */
    private double cursorStepSize;
    /**
     * Cursor x position in view pixels as reported by the renderer after each draw, and -1 before
     * the first draw. Touch threads poll it to detect that a step has been drawn.
     */
    private double cursorXCoordinate;
    /**
     * Pixel height the range axis gives to one unit, measured after each draw.
     */
    private double YCoordinate;
    /**
     * Renderer scale value read after each draw. RangeLeft and RangeRight multiply it by their
     * size argument and round the result to get a count.
     */
    private double XCoordinate;
    private int fftBand;

    /**
     * Builds the view for the start activity. It sets the offsets and defaults, attaches the touch
     * listener, and gives data a new DoubleArray of Size 21, so size-driven code such as
     * getFrequencyLabel and the cursor limit has a layout before the first SetData.
     */
    public BarChartView(AssManager aM, SoundLevel.SoundLevelType slType) {
        // The start activity serves as the view's Context.
        super(aM.GetStartActivity());

        useMaxStyle=true;
        shift=200;
        labelVersion=1;
        RefLabel="Max";
        aManager = aM;
        mSLType = slType;

        dataS = new DefaultCategoryDataset();
        mHandler = new Handler();

        mRect = new Rect();
        rangeSize = 100.0;
        // upSize ends up at 250, so the axis centre step + 250 is step + 50 once shift is taken
        // off.
        upSize = 200.0;
        upSize += 50.0;
        krok = 2.0;

        cursorXCoordinate = -1.0;
        rangeX = 0;
        zoomX = 16;
        minZoomX = 2;
        cursorStepSize = 0.0;
        XCoordinate = -1.0;
        YCoordinate = -1.0;
        XCoordinate = -1;
        fftBand = 1;
        Message = "";
        cursorStringPosition = "";
        cursorStringValue = "";
        cursorStringReference = "";
        // The view starts with the cursor not moving, so fillDataset paints the cursor series with
        // gpCoursor.
        MovingCursor(false);
        // tListener is a field initializer, so it is already assigned when the constructor body
        // runs.
        setOnTouchListener(tListener);


        data = new DoubleArray();
        data.Size = 21;
    }

    /**
     * Returns the font from the last setPaints, or the 36-pixel default before any draw.
     */
    public static Font GetLabelFont() {
        return _fontLabel;
    }

    public static Font GetChartFont() {
        return _fontChart;
    }

    /**
     * Drops trailing zeros and then a trailing point or comma, one character per recursive call,
     * but only while the text still contains a point or comma. For example, "12.500" becomes
     * "12.5", "3.0" becomes "3." and then "3", and "100" comes back unchanged. An empty string
     * returns empty before any substring call.
     */
    private static String formatDouble(String value) {
        if (value.length() < 1) return "";

        // The subSequence calls yield the one-character sequences "." and "," that contains
        // expects.
        if (value.contains(".".subSequence(0, 1)) || value.contains(",".subSequence(0, 1))) {
            if ((value.substring(value.length() - 1)).compareTo("0") == 0) {
                return formatDouble(value.substring(0, value.length() - 1));
            } else if ((value.substring(value.length() - 1)).compareTo(".") == 0) {
                return formatDouble(value.substring(0, value.length() - 1));
            } else if ((value.substring(value.length() - 1)).compareTo(",") == 0) {
                return formatDouble(value.substring(0, value.length() - 1));
            }
        }

        return value;
    }

    /**
     * Sets the flag that selects the cursor series paint in fillDataset. The new paint appears on
     * the next draw.
     */
    public void MovingCursor(boolean move) {
        movingCursor = move;
    }

    public boolean MovingCursor() {
        return movingCursor;
    }

    /**
     * Valid only after a draw, and -1 before the first one.
     */
    public double GetCursorXCoordinate() {
        return cursorXCoordinate;
    }

    /**
     * Set after each draw from two range-axis positions one unit apart, and -1 before the first
     * draw.
     */
    public double GetYCoordinate() {
        return YCoordinate;
    }

    /**
     * Moves the cursor right by a pixel distance converted into bars with cursorStepSize. It
     * returns false when the distance is shorter than one bar and true otherwise, even when
     * nothing moved. With cursorStepSize 30, a distance of 95 gives round(3.17) = 3 steps and a
     * distance of 20 returns false. While cursorStepSize is still 0, any non-negative distance
     * returns true without moving.
     */
    public boolean CursorRight(double position) {
        if (position < cursorStepSize) return false;

        if (cursorStepSize != 0.0) {
            int step = (int) Math.round(position / cursorStepSize);
            if (step > 0) {
                for (int ii = 0; ii < step; ii++) {
                    CursorRight();
                }
            }
        }

        return true;
    }

    /**
     * Advances the cursor by one bar, or at the last bar hands off to RangeLeft(1.0) instead of
     * going past data.Size - 1. The header reload is posted to mHandler rather than run inline, so
     * it runs on the handler's thread even when a touch thread calls this. A repaint is requested
     * in every case, including when data is null.
     */
    public void CursorRight() {
        if (this.data != null) {
            // Class-wide lock, because cursor is static and SetCursorString reads it under the
            // same lock.
            synchronized (BarChartView.class) {
                if (cursor < this.data.Size - 1) {
                    cursor++;
                    mHandler.post(new Runnable() {
                        public void run() {
                            ReLoadCursorString();
                        }
                    });
                } else {
                    RangeLeft(1.0);
                }
            }
        }
        repaint();
    }

    /**
     * Mirror of CursorRight(double), with the same shorter-than-one-bar threshold and the same
     * rounding, stepping left.
     */
    public boolean CursorLeft(double position) {
        if (position < cursorStepSize) return false;

        if (cursorStepSize != 0.0) {
            int step = (int) Math.round(position / cursorStepSize);
            if (step > 0) {
                for (int ii = 0; ii < step; ii++) {
                    CursorLeft();
                }
            }
        }

        return true;
    }

    /**
     * Puts the shared cursor on the first bar without rebuilding the cursor strings or requesting
     * a repaint. Both catch up on the next onDraw, which calls SetCursorString itself.
     */
    public void ResetCursorPosition() {
        cursor = 0;
    }

    /**
     * Moves the cursor one bar left. At bar 0 it calls RangeRight(1.0) instead, which may push the
     * cursor forward under RangeRight's own rules.
     */
    public void CursorLeft() {
        if (this.data != null) {
            synchronized (BarChartView.class) {
                if (cursor > 0) {
                    cursor--;
                    mHandler.post(new Runnable() {
                        public void run() {
                            ReLoadCursorString();
                        }
                    });
                } else {
                    RangeRight(1.0);
                }
            }
        }
        repaint();
    }

    /**
     * Entry point for the posted runnables. It only rebuilds the cursor strings and does not
     * repaint.
     */
    public void ReLoadCursorString() {
        SetCursorString();
    }

    /**
     * Creates every Paint and both static fonts afresh and derives fontSize and fontSizeBig from
     * the screen. onDraw calls it first on each pass, so any change made to these paints elsewhere
     * lasts only until the next draw.
     */
    private void setPaints() {
        gpWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpWhite.setColor(Color.rgb(180, 180, 180));
        gpWhite.setAlpha(220);

        gpCoursor = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpCoursor.setColor(Color.rgb(255, 100, 0));
        gpCoursor.setAlpha(220);
        gpCoursor.setTypeface(Typeface.create("Courier", Typeface.BOLD));

        gpTotal = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpTotal.setColor(Color.rgb(250, 10, 10));
        gpTotal.setAlpha(255);


        gpX = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpX.setColor(Color.rgb(1, 168, 236));
        gpX.setAlpha(255);


        gpLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpLabel.setColor(Color.rgb(0, 0, 0));
        gpLabel.setAlpha(255);
        gpLabel.setTextSize(32);

        int width = aManager.GetStartActivity().GetWidthTotal();
        int height = aManager.GetStartActivity().GetHeightTotal();
        // Uses the longer screen side, so text sizes come out the same in portrait and landscape.
        if(width<height) width=height;

        // grow the font until "00" fills the wanted share of the longer screen side
        fontSize = 10;
        gpLabel.setTextSize(fontSize);

        float size = gpLabel.measureText("00");

        // width / 42 is integer division. On a 1920-pixel side the target width for "00" is 45
        // pixels.
        while (size < width / 42) {
            fontSize++;
            gpLabel.setTextSize(fontSize);
            size = gpLabel.measureText("00");
        }

        // fontSizeBig continues from fontSize until "00" is at least width / 26 wide, which is 73
        // pixels on a 1920 side. The first measurement still uses fontSize, and gpLabel is set
        // back to fontSize afterwards, so only the spectrum text paints use the bigger size.
        fontSizeBig = fontSize;
        size = gpLabel.measureText("00");
        while (size < width / 26) {
            fontSizeBig++;
            gpLabel.setTextSize(fontSizeBig);
            size = gpLabel.measureText("00");
        }
        gpLabel.setTextSize(fontSize);
        gpCoursor.setTextSize(fontSize);


        gpRedLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpRedLabel.setColor(Color.rgb(255, 0, 0));
        gpRedLabel.setAlpha(255);
        gpRedLabel.setTextSize(fontSize);

        // Replaces the static fonts, so GetChartFont and GetLabelFont follow the current screen
        // size from now on.
        _fontChart = new Font("Courier", 1, fontSize);
        _fontLabel = new Font("Courier", 1, fontSize);

        // Reference text paint used when RefLabel is empty, drawn at fontSizeBig in the chart
        // typeface.
        gpSpectrumR = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpSpectrumR.setColor(Color.rgb(1, 168, 236));
        gpSpectrumR.setAlpha(255);
        gpSpectrumR.setTypeface(_fontChart.getTypeFace());
        gpSpectrumR.setTextSize(fontSizeBig);


        // Reference text paint used when RefLabel is set, drawn at the smaller fontSize.
        gpSpectrumMaxLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpSpectrumMaxLabel.setColor(Color.rgb(0, 0, 0));
        gpSpectrumMaxLabel.setAlpha(255);
        gpSpectrumMaxLabel.setTextSize(fontSize);


        // Paint for the measured bars in fillDataset and for the header value text.
        gpSpectrum = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpSpectrum.setColor(Color.rgb(25, 77, 160));
        gpSpectrum.setAlpha(255);
        gpSpectrum.setTypeface(_fontChart.getTypeFace());
        gpSpectrum.setTextSize(fontSizeBig);

        // White background shared by the chart, its border, the plot and the header strip.
        bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(this.getResources().getColor(android.R.color.white));
        bg.setAlpha(255);

        gpText = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpText.setColor(Color.rgb(0, 0, 0));
        gpText.setAlpha(255);
        gpText.setTextSize(fontSize);

        gpTextCursor = new Paint(Paint.ANTI_ALIAS_FLAG);
        gpTextCursor.setColor(Color.rgb(0, 0, 0));
        gpTextCursor.setAlpha(255);
        gpTextCursor.setTextSize(fontSize);
    }


    /**
     * Posts the invalidation to mHandler, so callers on any thread can request a redraw. The
     * request runs after runnables already queued there, such as cursor string reloads.
     */
    public void repaint() {
        mHandler.post(new Runnable() {
            public void run() {
                postInvalidate();
            }
        });
    }

    /**
     * Returns 0 when no reference array is set.
     */
    public int GetLastDataRefSize() {
        if (this.dataRef == null) return 0;
        return this.dataRef.Size;
    }

    /**
     * Returns 0 when data is null. After the constructor it returns 21 until SetData replaces the
     * array.
     */
    public int GetLastDataSize() {
        if (this.data == null) return 0;
        return this.data.Size;
    }

    public void SetSpectrumBand(int band) {
        fftBand = band;
    }

    /**
     * Jumps the cursor to a bar index and ignores values outside 0 to data.Size - 1. data must not
     * be null, because its Size is read without a check. The strings are rebuilt on the calling
     * thread and no repaint is requested.
     */
    public void SetCursorPosition(int position) {
        if (position >= this.data.Size) return;
        if (position < 0) return;
        cursor = position;
        ReLoadCursorString();
    }

    public void SetLabelVersion(int type) {
        labelVersion = type;
    }

    /**
     * Takes over the array: every value is raised by shift and by 1e-10 in place. A raw 0 is
     * therefore stored as 200.0000000001, and passing the same DoubleArray again would shift it a
     * second time. status is stored as given and must have an entry for every index the cursor can
     * reach.
     */
    public void SetData(DoubleArray data, String[] status) {
        this.data = data;
        this.status = status;
        if (this.data != null) {
            for (int ii = 0; ii < this.data.Size; ii++) {
                this.data.Array[ii] += this.shift;
                this.data.Array[ii] += 0.0000000001;
            }
        }
        // The cursor is kept whenever it is below data.Size. Any larger value resets it to 0.
        // A null data leaves the cursor untouched.
        if (this.data != null && this.cursor >= this.data.Size) this.cursor = 0;
        repaint();
    }

    /**
     * Applies the same in-place shift as SetData to the reference values. Unlike SetData, it
     * leaves the cursor alone.
     */
    public void SetReferensData(DoubleArray data) {
        this.dataRef = data;
        if (this.dataRef != null) {
            for (int ii = 0; ii < this.dataRef.Size; ii++) {
                this.dataRef.Array[ii] += this.shift;
                this.dataRef.Array[ii] += 0.0000000001;
            }
        }
        repaint();
    }

    /**
     * Returns the largest stored value. The start value Double.MIN_VALUE is the smallest positive
     * double, so stored values at or below zero never replace it. An empty or all-non-positive
     * array therefore yields that tiny value, which is about -200 after shift is subtracted and so
     * below every threshold in onDraw.
     */
    private double Max(DoubleArray data) {
        double max = Double.MIN_VALUE;
        for (int ii = 0; ii < data.Size; ii++) {
            if (max < data.Array[ii]) {
                max = data.Array[ii];
            }
        }
        return max;
    }

    /**
     * Rebuilds the three cursor texts and Message from the bar under the cursor. Values are
     * unshifted, scaled by p, rounded and scaled back, so p = 10 keeps one decimal and p = 100
     * keeps two. For example, a raw 63.47 becomes 634.7, rounds to 635 and shows as 63.5. The
     * whole body runs under the class lock, so the cursor cannot move between the reads.
     */
    public void SetCursorString() {
        synchronized (BarChartView.class) {
        if (this.data != null) {

            double p = 10;
            double val = this.data.Array[cursor] - this.shift;
            if (mSLType == SoundLevel.SoundLevelType.ReverberationTime) p = 100;
            val = val * p;
            // A raw value that rounds to -200, meaning a stored value near 0, shows nothing. With
            // p = 10 this is the case round(val) == -2000.
            if (Math.round(val) == -(this.shift * p)) {
                cursorStringValue = "";
            } else {
                val = Math.round(val);
                val = val / p;
                // After rounding, exactly -100 shows as "--" and 0 shows as empty. A raw 0, stored
                // as 200 plus 1e-10, unshifts to 1e-10, rounds to 0 and leaves the value blank.
                if (val == -100.0) cursorStringValue = "--";
                else if (val != 0.0) cursorStringValue = "" + val;
                else cursorStringValue = "";
            }

            cursorStringPosition = "";

            // getFrequencyLabel returns an empty string for sizes or indices without a name, so
            // the position then stays blank.
            cursorStringPosition = getFrequencyLabel(cursor);

            cursorStringReference = "";

            // The reference array is read at the cursor index without a size check, so it must be
            // at least as long as data wherever the cursor can go.
            if (this.dataRef != null) {
                double refCursor = Math.round((this.dataRef.Array[cursor] - this.shift) * p);
                if (refCursor == -(this.shift * p)) {
                    cursorStringReference = "";
                } else {
                    val = refCursor / p;

                    cursorStringReference = "";
                    // The rules run in order. A positive value gives "RefLabel: value", exactly 10
                    // replaces that with the minimum-limit text in brackets, and with an empty
                    // RefLabel both forms are rewritten without the prefix. Zero and negative
                    // references stay empty. For example, with RefLabel "Max", a raw 72.36 and p =
                    // 10, the result is "Max: 72.4".
                    if (val > 0.0) {
                        cursorStringReference = RefLabel + ": " + val;
                    }
                    if (val == 10.0) {
                        cursorStringReference = "[10dB: " + Labels.MinimumLimitValues + "]";
                    }
                    if (RefLabel.length() == 0) {
                        if (val > 0.0) {
                            cursorStringReference = "" + val;
                        }
                        if (val == 10.0) {
                            cursorStringReference = Labels.MinimumLimitValues;
                        }
                    }
                }
            }
        } else {
            cursorStringPosition = "";
            cursorStringValue = "";
            cursorStringReference = "";
        }


        // Makes all three texts use the separator the activity asks for. This includes band names,
        // so "1.25kHz" becomes "1,25kHz" when the comma is chosen.
        if (aManager.GetStartActivity().pointIsDecimalSeparator()) {
            cursorStringValue = cursorStringValue.replace(",", ".");
            cursorStringReference = cursorStringReference.replace(",", ".");
            cursorStringPosition = cursorStringPosition.replace(",", ".");
        } else {
            cursorStringValue = cursorStringValue.replace(".", ",");
            cursorStringReference = cursorStringReference.replace(".", ",");
            cursorStringPosition = cursorStringPosition.replace(".", ",");
        }

        // status is indexed with the cursor, so it needs an entry for every bar the cursor can
        // reach. An empty entry leaves Message blank, and onDraw then draws the default title.
        Message = "";
        if (this.status != null && this.status[cursor].length() > 0) {
            Message = this.status[cursor];
            if (mSLType == SoundLevel.SoundLevelType.ReverberationTime)
                Message += " [s]";
        }
        }

    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);


            // Must come first, because every paint and font used below is created here.
            setPaints();


            // get the clip bounds
            canvas.getClipBounds(mRect);

            // At this point dataS still holds what fillDataset added on the previous pass. The
            // rangeSize entry is added to that before the chart is created from it.
            dataS.setReferenceData(3);
            dataS.addValue(rangeSize, "1Hz", "");

            // Tick labels are placed by bar index and only for the seven Sizes below, so any other
            // Size draws without them. The two branches differ only in the separator inside
            // decimal labels.
            dataS.clearLabels();

            if (this.data != null) {
                if (aManager.GetStartActivity().pointIsDecimalSeparator()) {
                    // For 36 bars the labels sit on indices 2, 9, 15, 21 and 27, the same bands
                    // getFrequencyLabel names at those indices.
                    if (data.Size == 36) {
                        dataS.setLabel(2, "0.16");
                        dataS.setLabel(9, "0.8");
                        dataS.setLabel(15, "3.15");
                        dataS.setLabel(21, "12.5");
                        dataS.setLabel(27, "50");
                    } else if (data.Size == 33) {
                        dataS.setLabel(1, "0.25");
                        dataS.setLabel(8, "1.25");
                        dataS.setLabel(14, "5");
                        dataS.setLabel(20, "20");
                        dataS.setLabel(26, "80");
                    } else if (data.Size == 13) {
                        dataS.setLabel(1, "0.5");
                        dataS.setLabel(5, "8.0");
                        dataS.setLabel(9, "125");
                    } else if (data.Size == 14) {
                        dataS.setLabel(1, "0.25");
                        dataS.setLabel(5, "4.0");
                        dataS.setLabel(9, "63");
                    } else if (data.Size == 21) {
                        dataS.setLabel(1, "63");
                        dataS.setLabel(4, "125");
                        dataS.setLabel(7, "250");
                        dataS.setLabel(10, "500");
                        dataS.setLabel(13, "1k");
                        dataS.setLabel(16, "2k");
                        dataS.setLabel(19, "4k");
                    } else if (data.Size == 12) {
                        dataS.setLabel(1, "63");
                        dataS.setLabel(6, "200");
                        dataS.setLabel(10, "500");
                    } else if (data.Size == 7) {
                        // labelVersion picks which three of the seven bars get named, always at
                        // indices 1, 3 and 5.
                        if (labelVersion == 2) {
                            dataS.setLabel(1, "125");
                            dataS.setLabel(3, "500");
                            dataS.setLabel(5, "2k");
                        } else {
                            dataS.setLabel(1, "250");
                            dataS.setLabel(3, "1k");
                            dataS.setLabel(5, "4k");
                        }
                    }
                } else {
                    // Same indices as the point branch, with commas inside the decimal labels.
                    if (data.Size == 36) {
                        dataS.setLabel(2, "0,16");
                        dataS.setLabel(9, "0,8");
                        dataS.setLabel(15, "3,15");
                        dataS.setLabel(21, "12,5");
                        dataS.setLabel(27, "50");
                    } else if (data.Size == 33) {
                        dataS.setLabel(1, "0,25");
                        dataS.setLabel(8, "1,25");
                        dataS.setLabel(14, "5");
                        dataS.setLabel(20, "20");
                        dataS.setLabel(26, "80");
                    } else if (data.Size == 13) {
                        dataS.setLabel(1, "0,5");
                        dataS.setLabel(5, "8,0");
                        dataS.setLabel(9, "125");
                    } else if (data.Size == 14) {
                        dataS.setLabel(1, "0,25");
                        dataS.setLabel(5, "4,0");
                        dataS.setLabel(9, "63");
                    } else if (data.Size == 21) {
                        dataS.setLabel(1, "63");
                        dataS.setLabel(4, "125");
                        dataS.setLabel(7, "250");
                        dataS.setLabel(10, "500");
                        dataS.setLabel(13, "1k");
                        dataS.setLabel(16, "2k");
                        dataS.setLabel(19, "4k");
                    } else if (data.Size == 12) {
                        dataS.setLabel(1, "63");
                        dataS.setLabel(6, "200");
                        dataS.setLabel(10, "500");
                    } else if (data.Size == 7) {
                        if (labelVersion == 2) {
                            dataS.setLabel(1, "125");
                            dataS.setLabel(3, "500");
                            dataS.setLabel(5, "2k");
                        } else {
                            dataS.setLabel(1, "250");
                            dataS.setLabel(3, "1k");
                            dataS.setLabel(5, "4k");
                        }
                    }
                }
            }


            // A new chart is built on every draw. The plot keeps a reference to dataS, so clearing
            // and refilling dataS right after this still decides what chart.draw shows. The last
            // three arguments turn the legend off and tooltips and URLs on.
            chart = ChartFactory.createBarChart("Spectrum",
                    "  ", "", dataS, PlotOrientation.VERTICAL, false, true, true);


            // Removes the previous pass's values and the rangeSize entry before this pass's bars
            // are added.
            dataS.clear();
            fillDataset();
            CategoryPlot plot = chart.getCategoryPlot();
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            // The item labels use gpLabel, so their size follows fontSize.
            renderer.setItemLabelPaint(gpLabel);
            renderer.useMaxStyle=useMaxStyle;
            plot.getDomainAxis().setLabelFont(GetChartFont());
            plot.getDomainAxis().setLabelAngle(45);
            plot.getDomainAxis().setTickLabelFont(GetChartFont());
            plot.getDomainAxis().setTickLabelPaint(gpLabel);
            plot.getDomainAxis().setLabelPaint(gpText);

            // Label padding grows by the width of "i" above and below, so the gap scales with the
            // computed font size.
            RectangleInsets r1 = plot.getDomainAxis().getLabelInsets();
            RectangleInsets r2 = new RectangleInsets(r1.getTop() + gpText.measureText("i"), r1.getLeft(), r1.getBottom() + gpText.measureText("i"), r1.getRight());
            plot.getDomainAxis().setLabelInsets(r2);

            // Tick-label padding grows by the width of "0." at the top and bottom, for the same
            // reason.
            RectangleInsets r12 = plot.getDomainAxis().getTickLabelInsets();
            RectangleInsets r22 = new RectangleInsets(r12.getTop() + gpLabel.measureText("0."), r12.getLeft(), r12.getBottom() + gpText.measureText("0."), r12.getRight());
            plot.getDomainAxis().setTickLabelInsets(r22);

            // Range tick labels get extra room at the bottom only.
            RectangleInsets r13 = plot.getRangeAxis().getTickLabelInsets();
            r13 = new RectangleInsets(r13.getTop(), r13.getLeft(), r13.getBottom() + 1.0 * gpLabel.measureText("0."), r13.getRight());
            plot.getRangeAxis().setTickLabelInsets(r13);

            // step selects the axis centre. It stays 2 when nothing below raises it.
            double step = 2;
            NumberAxis axis = (NumberAxis) plot.getRangeAxis();

            axis.setTickLabelFont(GetChartFont());
            axis.setTickLabelPaint(gpLabel);
            axis.setLabelPaint(gpText);

            axis.setAutoRange(false);
            axis.isVib = false;
            // Ticks every 20 units by default. The reverberation branch switches to 1.
            axis.setTickUnit(new NumberTickUnit(20));
            // Reverberation time: the centre is -48.5 + 250 = 201.5 stored, which is 1.5
            // unshifted, and it becomes 3 unshifted when the largest value exceeds 2. rangeSize is
            // set to 3 or 6 for the next pass.
            if (mSLType == SoundLevel.SoundLevelType.ReverberationTime) {
                rangeSize = 3;
                step = -48.5;
                axis.setTickUnit(new NumberTickUnit(1.0));
                if (data != null)
                    if (Max(data) - shift > 2) {
                        step = -47;
                        rangeSize = 6;
                        axis.setTickUnit(new NumberTickUnit(1.0));
                    }
            } else {
                // Other types: step becomes the highest threshold the data maximum passes, from 10
                // above 50 up to 50 above 120. For example, a maximum of 70 passes 50 and 65 and
                // gives 20, so the centre is 270 stored, or 70 unshifted.
                if (data != null) {
                    if (Max(data) - shift > 50) step = 10;
                    if (Max(data) - shift > 65) step = 20;
                    if (Max(data) - shift > 80) step = 30;
                    if (Max(data) - shift > 95) step = 40;
                    if (Max(data) - shift > 120) step = 50;
                }
                // The reference can only raise step. A reference maximum of 100 with data at 70
                // raises step from 20 to 40.
                if (dataRef != null) {
                    if (Max(dataRef) - shift > 50 && step < 10) step = 10;
                    if (Max(dataRef) - shift > 65 && step < 20) step = 20;
                    if (Max(dataRef) - shift > 80 && step < 30) step = 30;
                    if (Max(dataRef) - shift > 95 && step < 40) step = 40;
                    if (Max(dataRef) - shift > 120 && step < 50) step = 50;
                }
            }

            // Centres the range axis on step + upSize, keeping the axis length.
            plot.getRangeAxis().centerRange(step + upSize);


            // The renderer gets this pass's cursor index.
            renderer.CursorPosition = cursor;
            chart.setBackgroundPaint(bg);
            chart.setBorderPaint(bg);

            plot.setBackgroundPaint(bg);
            plot.setDomainCrosshairPaint(gpText);
            plot.setDomainGridlinePaint(gpText);
            plot.setRangeGridlinePaint(gpText);
            plot.setRangeCrosshairPaint(gpText);

            // With 201 items the gaps between items inside a category are removed.
            if (GetLastDataSize() == 201) renderer.setItemMargin(0);

            // Draws into a rectangle the size of the clip bounds, anchored at the view's origin.
            chart.draw(canvas, new Rectangle2D.Double(0, 0, mRect.width(), mRect.height()));

            // header strip above the chart holding the cursor texts
            int barHeight = (int) (gpLabel.measureText("00") * 2.2);
            // barHeight is 2.2 times the width of "00" at fontSize, so a 45-pixel "00" gives 99
            // pixels. The strip spans the full screen width and paints over the top of the chart.
            canvas.drawRect(0, 0, aManager.GetStartActivity().GetWidthTotal(), barHeight, bg);

            float w = 0;

            // Rebuilt here as well, so the texts match this pass's cursor and data even if a
            // posted reload has not run yet.
            SetCursorString();

            // The reference text is centred on the first fifth of the width. With RefLabel set,
            // its baseline sits three quarters down the strip using integer division (99 / 4 * 3 =
            // 72); otherwise it sits 8 pixels above the strip's bottom edge.
            w = aManager.GetStartActivity().GetWidthTotal() / 5 - gpSpectrumR.measureText(cursorStringReference) / 2;
            if (RefLabel.length() > 0) {
                canvas.drawText(cursorStringReference, w, (barHeight / 4) * 3, gpSpectrumMaxLabel);
            } else {
                canvas.drawText(cursorStringReference, w, barHeight - 8, gpSpectrumR);
            }

            // The value text is centred at four fifths of the width. GetWidthTotal() / 5 is
            // integer division, so a 1080-pixel width gives 216 * 4 = 864.
            w = aManager.GetStartActivity().GetWidthTotal() / 5 * 4 - gpSpectrum.measureText(cursorStringValue) / 2;
            canvas.drawText(cursorStringValue, w, barHeight - 8, gpSpectrum);

            // The band name is centred on the middle, 4 pixels above the strip's bottom edge.
            w = aManager.GetStartActivity().GetWidthTotal() / 2 - gpCoursor.measureText(cursorStringPosition) / 2;
            canvas.drawText(cursorStringPosition, w, barHeight - 4, gpCoursor);

            // Message, or the title for the level type when Message is empty, goes in the middle
            // halfway down the strip, above the band name.
            if (Message.length() > 0) {
                w = aManager.GetStartActivity().GetWidthTotal() / 2 - gpCoursor.measureText(Message) / 2;
                canvas.drawText(Message, w, barHeight / 2, gpCoursor);
            } else {
                if (mSLType == SoundLevel.SoundLevelType.ReverberationTime) {
                    w = aManager.GetStartActivity().GetWidthTotal() / 2 - gpCoursor.measureText(Labels.Time) / 2;
                    canvas.drawText(Labels.Time, w, barHeight / 2, gpCoursor);
                } else {
                    w = aManager.GetStartActivity().GetWidthTotal() / 2 - gpCoursor.measureText(Labels.LZeq) / 2;
                    canvas.drawText(Labels.LZeq, w, barHeight / 2, gpCoursor);
                }
            }

            // Two values one unit apart on the range axis give the pixel height of one unit.
            // Java2D y grows downward, so x1 - x2 is positive for an upward axis.
            Rectangle2D.Double r = new Rectangle2D.Double(0, 0, mRect.width(), mRect.height());
            double x1 = plot.getRangeAxis().valueToJava2D(50, r, plot.getRangeAxisEdge());
            double x2 = plot.getRangeAxis().valueToJava2D(51, r, plot.getRangeAxisEdge());
            YCoordinate = x1 - x2;
            XCoordinate = renderer.GetScaleXParam();

            // Read after chart.draw so both values reflect this pass's layout. OnClick's threads
            // wait for cursorXCoordinate to change after a step.
            XCoordinate = renderer.GetScaleXParam();
            cursorXCoordinate = renderer.GetCursorXCoordinate();

            // Schedules another pass while the countdown lasts.
            if (firstInvalidate > 0) {
                firstInvalidate--;
                invalidate();
            }
        } catch (Exception ex) {
        	// Any exception stops the pass. If the cursor is past the end of data, for example
        	// after RangeRight raised it, it is reset to 0 so later passes can index the arrays.
        	// data must be non-null here, because its Size is read.
        	if (cursor >= data.Size) {
				cursor = 0;
            }
        	aManager.AddToLog(
    				"BarChartView: " + ex.getMessage());
		}
    }

    /**
     * Maps a bar index to the band name shown in the header, by data.Size. Each Size has its own
     * table, and at most one block applies because Size has one value. Any Size or index without
     * an entry returns an empty string. The parameter hides the static cursor field and the local
     * hides the field of the same name, so neither field is changed here.
     */
    private String getFrequencyLabel(int cursor) {

        String cursorStringPosition = "";

        // For 7 bars, labelVersion 2 starts at 63Hz and any other version at 125Hz, each name
        // roughly twice the previous one.
        if (data.Size == 7) {
            if (labelVersion == 2) {
                switch (cursor) {
                    case 0:
                        cursorStringPosition = "63Hz";
                        break;
                    case 1:
                        cursorStringPosition = "125Hz";
                        break;
                    case 2:
                        cursorStringPosition = "250Hz";
                        break;
                    case 3:
                        cursorStringPosition = "500Hz";
                        break;
                    case 4:
                        cursorStringPosition = "1kHz";
                        break;
                    case 5:
                        cursorStringPosition = "2kHz";
                        break;
                    case 6:
                        cursorStringPosition = "4kHz";
                        break;
                }
            } else {
                switch (cursor) {
                    case 0:
                        cursorStringPosition = "125Hz";
                        break;
                    case 1:
                        cursorStringPosition = "250Hz";
                        break;
                    case 2:
                        cursorStringPosition = "500Hz";
                        break;
                    case 3:
                        cursorStringPosition = "1kHz";
                        break;
                    case 4:
                        cursorStringPosition = "2kHz";
                        break;
                    case 5:
                        cursorStringPosition = "4kHz";
                        break;
                    case 6:
                        cursorStringPosition = "8kHz";
                        break;
                }
            }
        }

        // 13 bars: ten bands from 0.25Hz to 125Hz, then three totals at indices 10 to 12, the
        // indices fillDataset paints with gpTotal.
        if (data.Size == 13) {
            switch (cursor) {
                case 0:
                    cursorStringPosition = "0.25Hz";
                    break;
                case 1:
                    cursorStringPosition = "0.5Hz";
                    break;
                case 2:
                    cursorStringPosition = "1.0Hz";
                    break;
                case 3:
                    cursorStringPosition = "2.0Hz";
                    break;
                case 4:
                    cursorStringPosition = "4.0Hz";
                    break;
                case 5:
                    cursorStringPosition = "8.0Hz";
                    break;
                case 6:
                    cursorStringPosition = "16.0Hz";
                    break;
                case 7:
                    cursorStringPosition = "31.5Hz";
                    break;
                case 8:
                    cursorStringPosition = "63.0Hz";
                    break;

                case 9:
                    cursorStringPosition = "125Hz";
                    break;
                case 10:
                    cursorStringPosition = ":Total Wf";
                    break;

                case 11:
                    cursorStringPosition = ":Total Wd";
                    break;

                case 12:
                    cursorStringPosition = ":Total Wm";
                    break;
            }
        }


        // 14 bars: eleven bands from 0.125Hz to 125Hz, then totals at indices 11 to 13.
        if (data.Size == 14) {
            switch (cursor) {
                case 0:
                    cursorStringPosition = "0.125Hz";
                    break;
                case 1:
                    cursorStringPosition = "0.25Hz";
                    break;
                case 2:
                    cursorStringPosition = "0.5Hz";
                    break;
                case 3:
                    cursorStringPosition = "1.0Hz";
                    break;
                case 4:
                    cursorStringPosition = "2.0Hz";
                    break;
                case 5:
                    cursorStringPosition = "4.0Hz";
                    break;
                case 6:
                    cursorStringPosition = "8.0Hz";
                    break;
                case 7:
                    cursorStringPosition = "16.0Hz";
                    break;
                case 8:
                    cursorStringPosition = "31.5Hz";
                    break;
                case 9:
                    cursorStringPosition = "63.0Hz";
                    break;

                case 10:
                    cursorStringPosition = "125Hz";
                    break;

                case 11:
                    cursorStringPosition = ":Total Wf";
                    break;

                case 12:
                    cursorStringPosition = ":Total Wd";
                    break;

                case 13:
                    cursorStringPosition = ":Total Wm";
                    break;
            }
        }

        // 21 bars: bands from 50Hz to 5.0kHz, with no totals.
        if (data.Size == 21) {
            switch (cursor) {
                case 0:
                    cursorStringPosition = "50Hz";
                    break;
                case 1:
                    cursorStringPosition = "63Hz";
                    break;
                case 2:
                    cursorStringPosition = "80Hz";
                    break;
                case 3:
                    cursorStringPosition = "100Hz";
                    break;
                case 4:
                    cursorStringPosition = "125Hz";
                    break;
                case 5:
                    cursorStringPosition = "160Hz";
                    break;
                case 6:
                    cursorStringPosition = "200Hz";
                    break;
                case 7:
                    cursorStringPosition = "250Hz";
                    break;
                case 8:
                    cursorStringPosition = "315Hz";
                    break;
                case 9:
                    cursorStringPosition = "400Hz";
                    break;
                case 10:
                    cursorStringPosition = "500Hz";
                    break;
                case 11:
                    cursorStringPosition = "630Hz";
                    break;
                case 12:
                    cursorStringPosition = "800Hz";
                    break;
                case 13:
                    cursorStringPosition = "1.0kHz";
                    break;
                case 14:
                    cursorStringPosition = "1.25kHz";
                    break;
                case 15:
                    cursorStringPosition = "1.6kHz";
                    break;
                case 16:
                    cursorStringPosition = "2.0kHz";
                    break;
                case 17:
                    cursorStringPosition = "2.5kHz";
                    break;
                case 18:
                    cursorStringPosition = "3.15kHz";
                    break;
                case 19:
                    cursorStringPosition = "4.0kHz";
                    break;
                case 20:
                    cursorStringPosition = "5.0kHz";
                    break;

            }
        }

        // 12 bars: the first twelve names of the 21-bar table, 50Hz to 630Hz.
        if (data.Size == 12) {
            switch (cursor) {
                case 0:
                    cursorStringPosition = "50Hz";
                    break;
                case 1:
                    cursorStringPosition = "63Hz";
                    break;
                case 2:
                    cursorStringPosition = "80Hz";
                    break;
                case 3:
                    cursorStringPosition = "100Hz";
                    break;
                case 4:
                    cursorStringPosition = "125Hz";
                    break;
                case 5:
                    cursorStringPosition = "160Hz";
                    break;
                case 6:
                    cursorStringPosition = "200Hz";
                    break;
                case 7:
                    cursorStringPosition = "250Hz";
                    break;
                case 8:
                    cursorStringPosition = "315Hz";
                    break;
                case 9:
                    cursorStringPosition = "400Hz";
                    break;
                case 10:
                    cursorStringPosition = "500Hz";
                    break;
                case 11:
                    cursorStringPosition = "630Hz";
                    break;

            }
        }

        // 33 bars: thirty bands from 0.2Hz to 160Hz, then totals at indices 30 to 32.
        if (data.Size == 33) {
            switch (cursor) {
                case 0:
                    cursorStringPosition = "0.2Hz";
                    break;
                case 1:
                    cursorStringPosition = "0.25Hz";
                    break;
                case 2:
                    cursorStringPosition = "0.315Hz";
                    break;
                case 3:
                    cursorStringPosition = "0.4Hz";
                    break;
                case 4:
                    cursorStringPosition = "0.5Hz";
                    break;
                case 5:
                    cursorStringPosition = "0.63Hz";
                    break;
                case 6:
                    cursorStringPosition = "0.8Hz";
                    break;
                case 7:
                    cursorStringPosition = "1Hz";
                    break;
                case 8:
                    cursorStringPosition = "1.25Hz";
                    break;
                case 9:
                    cursorStringPosition = "1.6Hz";
                    break;
                case 10:
                    cursorStringPosition = "2Hz";
                    break;
                case 11:
                    cursorStringPosition = "2.5Hz";
                    break;
                case 12:
                    cursorStringPosition = "3.15Hz";
                    break;
                case 13:
                    cursorStringPosition = "4Hz";
                    break;
                case 14:
                    cursorStringPosition = "5Hz";
                    break;
                case 15:
                    cursorStringPosition = "6.3Hz";
                    break;

                case 16:
                    cursorStringPosition = "8Hz";
                    break;
                case 17:
                    cursorStringPosition = "10Hz";
                    break;
                case 18:
                    cursorStringPosition = "12.5Hz";
                    break;
                case 19:
                    cursorStringPosition = "16Hz";
                    break;
                case 20:
                    cursorStringPosition = "20Hz";
                    break;
                case 21:
                    cursorStringPosition = "25Hz";
                    break;
                case 22:
                    cursorStringPosition = "31.5Hz";
                    break;
                case 23:
                    cursorStringPosition = "40Hz";
                    break;
                case 24:
                    cursorStringPosition = "50Hz";
                    break;
                case 25:
                    cursorStringPosition = "63Hz";
                    break;
                case 26:
                    cursorStringPosition = "80Hz";
                    break;
                case 27:
                    cursorStringPosition = "100Hz";
                    break;
                case 28:
                    cursorStringPosition = "125Hz";
                    break;
                case 29:
                    cursorStringPosition = "160Hz";
                    break;
                case 30:
                    cursorStringPosition = ":Total Wf";
                    break;
                case 31:
                    cursorStringPosition = ":Total Wd";
                    break;
                case 32:
                    cursorStringPosition = ":Total Wm";
                    break;

            }
        }

        // 36 bars: the 33-bar bands with 0.1Hz, 0.125Hz and 0.16Hz in front, then totals at
        // indices 33 to 35.
        if (data.Size == 36) {
            switch (cursor) {
                case 0:
                    cursorStringPosition = "0.1Hz";
                    break;
                case 1:
                    cursorStringPosition = "0.125Hz";
                    break;
                case 2:
                    cursorStringPosition = "0.16Hz";
                    break;
                case 3:
                    cursorStringPosition = "0.2Hz";
                    break;
                case 4:
                    cursorStringPosition = "0.25Hz";
                    break;
                case 5:
                    cursorStringPosition = "0.315Hz";
                    break;
                case 6:
                    cursorStringPosition = "0.4Hz";
                    break;
                case 7:
                    cursorStringPosition = "0.5Hz";
                    break;
                case 8:
                    cursorStringPosition = "0.63Hz";
                    break;

                case 9:
                    cursorStringPosition = "0.8Hz";
                    break;
                case 10:
                    cursorStringPosition = "1Hz";
                    break;
                case 11:
                    cursorStringPosition = "1.25Hz";
                    break;
                case 12:
                    cursorStringPosition = "1.6Hz";
                    break;
                case 13:
                    cursorStringPosition = "2Hz";
                    break;
                case 14:
                    cursorStringPosition = "2.5Hz";
                    break;
                case 15:
                    cursorStringPosition = "3.15Hz";
                    break;
                case 16:
                    cursorStringPosition = "4Hz";
                    break;
                case 17:
                    cursorStringPosition = "5Hz";
                    break;
                case 18:
                    cursorStringPosition = "6.3Hz";
                    break;
                case 19:
                    cursorStringPosition = "8Hz";
                    break;
                case 20:
                    cursorStringPosition = "10Hz";
                    break;
                case 21:
                    cursorStringPosition = "12.5Hz";
                    break;
                case 22:
                    cursorStringPosition = "16Hz";
                    break;
                case 23:
                    cursorStringPosition = "20Hz";
                    break;
                case 24:
                    cursorStringPosition = "25Hz";
                    break;
                case 25:
                    cursorStringPosition = "31.5Hz";
                    break;
                case 26:
                    cursorStringPosition = "40Hz";
                    break;
                case 27:
                    cursorStringPosition = "50Hz";
                    break;
                case 28:
                    cursorStringPosition = "63Hz";
                    break;
                case 29:
                    cursorStringPosition = "80Hz";
                    break;
                case 30:
                    cursorStringPosition = "100Hz";
                    break;
                case 31:
                    cursorStringPosition = "125Hz";
                    break;
                case 32:
                    cursorStringPosition = "160Hz";
                    break;
                case 33:
                    cursorStringPosition = ":Total Wf";
                    break;
                case 34:
                    cursorStringPosition = ":Total Wd";
                    break;
                case 35:
                    cursorStringPosition = ":Total Wm";
                    break;

            }
        }

        return cursorStringPosition;
    }

    /**
     * Adds three values per bar to dataS under the bar's category name: the measured value, the
     * reference as series 1 and a constant 500 as series 2. It also sets each item's paint on the
     * renderer. Only the seven Sizes with a table are filled, and any other Size adds nothing. It
     * reads the renderer from chart, so it must run after the chart is created.
     */
    private void fillDataset() {

        if (this.dataS == null) return;
        if (this.data == null) return;

        CategoryPlot plot = chart.getCategoryPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        // The reference defaults to 0 for every bar and series 2 to 500.
        double[] dataRef = new double[data.Size];
        double[] dataE = new double[data.Size];
        for (int ii = 0; ii < data.Size; ii++) {
            dataRef[ii] = 0.0;
            dataE[ii] = 500.0;

            // Paints are set by bar index and series. Series 1 always uses gpX. Series 2 uses
            // gpCoursor while still and gpWhite while MovingCursor is true.
            renderer.SetItemPaint(ii, 1, gpX);
            if (!MovingCursor()) renderer.SetItemPaint(ii, 2, gpCoursor);
            else renderer.SetItemPaint(ii, 2, gpWhite);
        }

        // The field's array replaces the zeros only when both sizes match, and it is used as is,
        // not copied.
        if (this.dataRef != null)
            if (this.dataRef.Size == this.data.Size) dataRef = this.dataRef.Array;


        // 33 bars: thirty bands in gpSpectrum and three totals in gpTotal. Band names match
        // getFrequencyLabel without "Hz", and the totals are named T Wf, T Wd and T Wm.
        if (data.Size == 33) {
            dataS.addValue(data.Array[0], "0.2", "");
            // The call without a series argument holds the measured bar. The same category name
            // with series 1 and series 2 places the reference and the constant value beside it.
            dataS.addValue(dataRef[0], "0.2", "", 1);
            dataS.addValue(dataE[0], "0.2", "", 2);
            renderer.SetItemPaint(0, 0, gpSpectrum);

            dataS.addValue(data.Array[1], "0.25", "");
            dataS.addValue(dataRef[1], "0.25", "", 1);
            dataS.addValue(dataE[1], "0.25", "", 2);
            renderer.SetItemPaint(1, 0, gpSpectrum);

            dataS.addValue(data.Array[2], "0.315", "");
            dataS.addValue(dataRef[2], "0.315", "", 1);
            dataS.addValue(dataE[2], "0.315", "", 2);
            renderer.SetItemPaint(2, 0, gpSpectrum);

            dataS.addValue(data.Array[3], "0.4", "");
            dataS.addValue(dataRef[3], "0.4", "", 1);
            dataS.addValue(dataE[3], "0.4", "", 2);
            renderer.SetItemPaint(3, 0, gpSpectrum);

            dataS.addValue(data.Array[4], "0.5", "");
            dataS.addValue(dataRef[4], "0.5", "", 1);
            dataS.addValue(dataE[4], "0.5", "", 2);
            renderer.SetItemPaint(4, 0, gpSpectrum);

            dataS.addValue(data.Array[5], "0.63", "");
            dataS.addValue(dataRef[5], "0.63", "", 1);
            dataS.addValue(dataE[5], "0.63", "", 2);
            renderer.SetItemPaint(5, 0, gpSpectrum);


            dataS.addValue(data.Array[6], "0.8", "");
            dataS.addValue(dataRef[6], "0.8", "", 1);
            dataS.addValue(dataE[6], "0.8", "", 2);
            renderer.SetItemPaint(6, 0, gpSpectrum);


            dataS.addValue(data.Array[7], "1", "");
            dataS.addValue(dataRef[7], "1", "", 1);
            dataS.addValue(dataE[7], "1", "", 2);
            renderer.SetItemPaint(7, 0, gpSpectrum);


            dataS.addValue(data.Array[8], "1.25", "");
            dataS.addValue(dataRef[8], "1.25", "", 1);
            dataS.addValue(dataE[8], "1.25", "", 2);
            renderer.SetItemPaint(8, 0, gpSpectrum);


            dataS.addValue(data.Array[9], "1.6", "");
            dataS.addValue(dataRef[9], "1.6", "", 1);
            dataS.addValue(dataE[9], "1.6", "", 2);
            renderer.SetItemPaint(9, 0, gpSpectrum);


            dataS.addValue(data.Array[10], "2", "");
            dataS.addValue(dataRef[10], "2", "", 1);
            dataS.addValue(dataE[10], "2", "", 2);
            renderer.SetItemPaint(10, 0, gpSpectrum);


            dataS.addValue(data.Array[11], "2.5", "");
            dataS.addValue(dataRef[11], "2.5", "", 1);
            dataS.addValue(dataE[11], "2.5", "", 2);
            renderer.SetItemPaint(11, 0, gpSpectrum);


            dataS.addValue(data.Array[12], "3.15", "");
            dataS.addValue(dataRef[12], "3.15", "", 1);
            dataS.addValue(dataE[12], "3.15", "", 2);
            renderer.SetItemPaint(12, 0, gpSpectrum);


            dataS.addValue(data.Array[13], "4", "");
            dataS.addValue(dataRef[13], "4", "", 1);
            dataS.addValue(dataE[13], "4", "", 2);
            renderer.SetItemPaint(13, 0, gpSpectrum);


            dataS.addValue(data.Array[14], "5", "");
            dataS.addValue(dataRef[14], "5", "", 1);
            dataS.addValue(dataE[14], "5", "", 2);
            renderer.SetItemPaint(14, 0, gpSpectrum);


            dataS.addValue(data.Array[15], "6.3", "");
            dataS.addValue(dataRef[15], "6.3", "", 1);
            dataS.addValue(dataE[15], "6.3", "", 2);
            renderer.SetItemPaint(15, 0, gpSpectrum);


            dataS.addValue(data.Array[16], "8", "");
            dataS.addValue(dataRef[16], "8", "", 1);
            dataS.addValue(dataE[16], "8", "", 2);
            renderer.SetItemPaint(16, 0, gpSpectrum);


            dataS.addValue(data.Array[17], "10", "");
            dataS.addValue(dataRef[17], "10", "", 1);
            dataS.addValue(dataE[17], "10", "", 2);
            renderer.SetItemPaint(17, 0, gpSpectrum);


            dataS.addValue(data.Array[18], "12.5", "");
            dataS.addValue(dataRef[18], "12.5", "", 1);
            dataS.addValue(dataE[18], "12.5", "", 2);
            renderer.SetItemPaint(18, 0, gpSpectrum);


            dataS.addValue(data.Array[19], "16", "");
            dataS.addValue(dataRef[19], "16", "", 1);
            dataS.addValue(dataE[19], "16", "", 2);
            renderer.SetItemPaint(19, 0, gpSpectrum);


            dataS.addValue(data.Array[20], "20", "");
            dataS.addValue(dataRef[20], "20", "", 1);
            dataS.addValue(dataE[20], "20", "", 2);
            renderer.SetItemPaint(20, 0, gpSpectrum);


            dataS.addValue(data.Array[21], "25", "");
            dataS.addValue(dataRef[21], "25", "", 1);
            dataS.addValue(dataE[21], "25", "", 2);
            renderer.SetItemPaint(21, 0, gpSpectrum);


            dataS.addValue(data.Array[22], "31.5", "");
            dataS.addValue(dataRef[22], "31.5", "", 1);
            dataS.addValue(dataE[22], "31.5", "", 2);
            renderer.SetItemPaint(22, 0, gpSpectrum);


            dataS.addValue(data.Array[23], "40", "");
            dataS.addValue(dataRef[23], "40", "", 1);
            dataS.addValue(dataE[23], "40", "", 2);
            renderer.SetItemPaint(23, 0, gpSpectrum);


            dataS.addValue(data.Array[24], "50", "");
            dataS.addValue(dataRef[24], "50", "", 1);
            dataS.addValue(dataE[24], "50", "", 2);
            renderer.SetItemPaint(24, 0, gpSpectrum);


            dataS.addValue(data.Array[25], "63", "");
            dataS.addValue(dataRef[25], "63", "", 1);
            dataS.addValue(dataE[25], "63", "", 2);
            renderer.SetItemPaint(25, 0, gpSpectrum);


            dataS.addValue(data.Array[26], "80", "");
            dataS.addValue(dataRef[26], "80", "", 1);
            dataS.addValue(dataE[26], "80", "", 2);
            renderer.SetItemPaint(26, 0, gpSpectrum);


            dataS.addValue(data.Array[27], "100", "");
            dataS.addValue(dataRef[27], "100", "", 1);
            dataS.addValue(dataE[27], "100", "", 2);
            renderer.SetItemPaint(27, 0, gpSpectrum);


            dataS.addValue(data.Array[28], "125", "");
            dataS.addValue(dataRef[28], "125", "", 1);
            dataS.addValue(dataE[28], "125", "", 2);
            renderer.SetItemPaint(28, 0, gpSpectrum);


            dataS.addValue(data.Array[29], "160", "");
            dataS.addValue(dataRef[29], "160", "", 1);
            dataS.addValue(dataE[29], "160", "", 2);
            renderer.SetItemPaint(29, 0, gpSpectrum);


            // The last three bars are totals and take gpTotal instead of gpSpectrum.
            dataS.addValue(data.Array[30], "T Wf", "");
            dataS.addValue(dataRef[30], "T Wf", "", 1);
            dataS.addValue(dataE[30], "T Wf", "", 2);
            renderer.SetItemPaint(30, 0, gpTotal);


            dataS.addValue(data.Array[31], "T Wd", "");
            dataS.addValue(dataRef[31], "T Wd", "", 1);
            dataS.addValue(dataE[31], "T Wd", "", 2);
            renderer.SetItemPaint(31, 0, gpTotal);


            dataS.addValue(data.Array[32], "T Wm", "");
            dataS.addValue(dataRef[32], "T Wm", "", 1);
            dataS.addValue(dataE[32], "T Wm", "", 2);
            renderer.SetItemPaint(32, 0, gpTotal);
        } else


            if (data.Size == 36) {
                // 36 bars: the 33-bar bands with three lower bands in front, and totals at indices
                // 33 to 35.
                dataS.addValue(data.Array[0], "0.1", "");
                dataS.addValue(dataRef[0], "0.1", "", 1);
                dataS.addValue(dataE[0], "0.1", "", 2);
                renderer.SetItemPaint(0, 0, gpSpectrum);

                dataS.addValue(data.Array[1], "0.125", "");
                dataS.addValue(dataRef[1], "0.125", "", 1);
                dataS.addValue(dataE[1], "0.125", "", 2);
                renderer.SetItemPaint(1, 0, gpSpectrum);

                dataS.addValue(data.Array[2], "0.16", "");
                dataS.addValue(dataRef[2], "0.16", "", 1);
                dataS.addValue(dataE[2], "0.16", "", 2);
                renderer.SetItemPaint(2, 0, gpSpectrum);

                dataS.addValue(data.Array[3], "0.2", "");
                dataS.addValue(dataRef[3], "0.2", "", 1);
                dataS.addValue(dataE[3], "0.2", "", 2);
                renderer.SetItemPaint(3, 0, gpSpectrum);

                dataS.addValue(data.Array[4], "0.25", "");
                dataS.addValue(dataRef[4], "0.25", "", 1);
                dataS.addValue(dataE[4], "0.25", "", 2);
                renderer.SetItemPaint(4, 0, gpSpectrum);

                dataS.addValue(data.Array[5], "0.315", "");
                dataS.addValue(dataRef[5], "0.315", "", 1);
                dataS.addValue(dataE[5], "0.315", "", 2);
                renderer.SetItemPaint(5, 0, gpSpectrum);

                dataS.addValue(data.Array[6], "0.4", "");
                dataS.addValue(dataRef[6], "0.4", "", 1);
                dataS.addValue(dataE[6], "0.4", "", 2);
                renderer.SetItemPaint(6, 0, gpSpectrum);

                dataS.addValue(data.Array[7], "0.5", "");
                dataS.addValue(dataRef[7], "0.5", "", 1);
                dataS.addValue(dataE[7], "0.5", "", 2);
                renderer.SetItemPaint(7, 0, gpSpectrum);

                dataS.addValue(data.Array[8], "0.63", "");
                dataS.addValue(dataRef[8], "0.63", "", 1);
                dataS.addValue(dataE[8], "0.63", "", 2);
                renderer.SetItemPaint(8, 0, gpSpectrum);


                dataS.addValue(data.Array[9], "0.8", "");
                dataS.addValue(dataRef[9], "0.8", "", 1);
                dataS.addValue(dataE[9], "0.8", "", 2);
                renderer.SetItemPaint(9, 0, gpSpectrum);


                dataS.addValue(data.Array[10], "1", "");
                dataS.addValue(dataRef[10], "1", "", 1);
                dataS.addValue(dataE[10], "1", "", 2);
                renderer.SetItemPaint(10, 0, gpSpectrum);


                dataS.addValue(data.Array[11], "1.25", "");
                dataS.addValue(dataRef[11], "1.25", "", 1);
                dataS.addValue(dataE[11], "1.25", "", 2);
                renderer.SetItemPaint(11, 0, gpSpectrum);


                dataS.addValue(data.Array[12], "1.6", "");
                dataS.addValue(dataRef[12], "1.6", "", 1);
                dataS.addValue(dataE[12], "1.6", "", 2);
                renderer.SetItemPaint(12, 0, gpSpectrum);


                dataS.addValue(data.Array[13], "2", "");
                dataS.addValue(dataRef[13], "2", "", 1);
                dataS.addValue(dataE[13], "2", "", 2);
                renderer.SetItemPaint(13, 0, gpSpectrum);


                dataS.addValue(data.Array[14], "2.5", "");
                dataS.addValue(dataRef[14], "2.5", "", 1);
                dataS.addValue(dataE[14], "2.5", "", 2);
                renderer.SetItemPaint(14, 0, gpSpectrum);


                dataS.addValue(data.Array[15], "3.15", "");
                dataS.addValue(dataRef[15], "3.15", "", 1);
                dataS.addValue(dataE[15], "3.15", "", 2);
                renderer.SetItemPaint(15, 0, gpSpectrum);


                dataS.addValue(data.Array[16], "4", "");
                dataS.addValue(dataRef[16], "4", "", 1);
                dataS.addValue(dataE[16], "4", "", 2);
                renderer.SetItemPaint(16, 0, gpSpectrum);


                dataS.addValue(data.Array[17], "5", "");
                dataS.addValue(dataRef[17], "5", "", 1);
                dataS.addValue(dataE[17], "5", "", 2);
                renderer.SetItemPaint(17, 0, gpSpectrum);


                dataS.addValue(data.Array[18], "6.3", "");
                dataS.addValue(dataRef[18], "6.3", "", 1);
                dataS.addValue(dataE[18], "6.3", "", 2);
                renderer.SetItemPaint(18, 0, gpSpectrum);


                dataS.addValue(data.Array[19], "8", "");
                dataS.addValue(dataRef[19], "8", "", 1);
                dataS.addValue(dataE[19], "8", "", 2);
                renderer.SetItemPaint(19, 0, gpSpectrum);


                dataS.addValue(data.Array[20], "10", "");
                dataS.addValue(dataRef[20], "10", "", 1);
                dataS.addValue(dataE[20], "10", "", 2);
                renderer.SetItemPaint(20, 0, gpSpectrum);


                dataS.addValue(data.Array[21], "12.5", "");
                dataS.addValue(dataRef[21], "12.5", "", 1);
                dataS.addValue(dataE[21], "12.5", "", 2);
                renderer.SetItemPaint(21, 0, gpSpectrum);


                dataS.addValue(data.Array[22], "16", "");
                dataS.addValue(dataRef[22], "16", "", 1);
                dataS.addValue(dataE[22], "16", "", 2);
                renderer.SetItemPaint(22, 0, gpSpectrum);


                dataS.addValue(data.Array[23], "20", "");
                dataS.addValue(dataRef[23], "20", "", 1);
                dataS.addValue(dataE[23], "20", "", 2);
                renderer.SetItemPaint(23, 0, gpSpectrum);


                dataS.addValue(data.Array[24], "25", "");
                dataS.addValue(dataRef[24], "25", "", 1);
                dataS.addValue(dataE[24], "25", "", 2);
                renderer.SetItemPaint(24, 0, gpSpectrum);


                dataS.addValue(data.Array[25], "31.5", "");
                dataS.addValue(dataRef[25], "31.5", "", 1);
                dataS.addValue(dataE[25], "31.5", "", 2);
                renderer.SetItemPaint(25, 0, gpSpectrum);


                dataS.addValue(data.Array[26], "40", "");
                dataS.addValue(dataRef[26], "40", "", 1);
                dataS.addValue(dataE[26], "40", "", 2);
                renderer.SetItemPaint(26, 0, gpSpectrum);


                dataS.addValue(data.Array[27], "50", "");
                dataS.addValue(dataRef[27], "50", "", 1);
                dataS.addValue(dataE[27], "50", "", 2);
                renderer.SetItemPaint(27, 0, gpSpectrum);


                dataS.addValue(data.Array[28], "63", "");
                dataS.addValue(dataRef[28], "63", "", 1);
                dataS.addValue(dataE[28], "63", "", 2);
                renderer.SetItemPaint(28, 0, gpSpectrum);


                dataS.addValue(data.Array[29], "80", "");
                dataS.addValue(dataRef[29], "80", "", 1);
                dataS.addValue(dataE[29], "80", "", 2);
                renderer.SetItemPaint(29, 0, gpSpectrum);


                dataS.addValue(data.Array[30], "100", "");
                dataS.addValue(dataRef[30], "100", "", 1);
                dataS.addValue(dataE[30], "100", "", 2);
                renderer.SetItemPaint(30, 0, gpSpectrum);


                dataS.addValue(data.Array[31], "125", "");
                dataS.addValue(dataRef[31], "125", "", 1);
                dataS.addValue(dataE[31], "125", "", 2);
                renderer.SetItemPaint(31, 0, gpSpectrum);


                dataS.addValue(data.Array[32], "160", "");
                dataS.addValue(dataRef[32], "160", "", 1);
                dataS.addValue(dataE[32], "160", "", 2);
                renderer.SetItemPaint(32, 0, gpSpectrum);


                dataS.addValue(data.Array[33], "T Wf", "");
                dataS.addValue(dataRef[33], "T Wf", "", 1);
                dataS.addValue(dataE[33], "T Wf", "", 2);
                renderer.SetItemPaint(33, 0, gpTotal);


                dataS.addValue(data.Array[34], "T Wd", "");
                dataS.addValue(dataRef[34], "T Wd", "", 1);
                dataS.addValue(dataE[34], "T Wd", "", 2);
                renderer.SetItemPaint(34, 0, gpTotal);


                dataS.addValue(data.Array[35], "T Wm", "");
                dataS.addValue(dataRef[35], "T Wm", "", 1);
                dataS.addValue(dataE[35], "T Wm", "", 2);
                renderer.SetItemPaint(35, 0, gpTotal);
            } else


                if (data.Size == 13) {
                    // 13 bars: ten bands from 0.25 to 125 in gpSpectrum, then three totals in
                    // gpTotal.
                    dataS.addValue(data.Array[0], "0.25", "");
                    dataS.addValue(dataRef[0], "0.25", "", 1);
                    dataS.addValue(dataE[0], "0.25", "", 2);
                    renderer.SetItemPaint(0, 0, gpSpectrum);

                    dataS.addValue(data.Array[1], "0.5", "");
                    dataS.addValue(dataRef[1], "0.5", "", 1);
                    dataS.addValue(dataE[1], "0.5", "", 2);
                    renderer.SetItemPaint(1, 0, gpSpectrum);

                    dataS.addValue(data.Array[2], "1.0", "");
                    dataS.addValue(dataRef[2], "1.0", "", 1);
                    dataS.addValue(dataE[2], "1.0", "", 2);
                    renderer.SetItemPaint(2, 0, gpSpectrum);

                    dataS.addValue(data.Array[3], "2.0", "");
                    dataS.addValue(dataRef[3], "2.0", "", 1);
                    dataS.addValue(dataE[3], "2.0", "", 2);
                    renderer.SetItemPaint(3, 0, gpSpectrum);

                    dataS.addValue(data.Array[4], "4.0", "");
                    dataS.addValue(dataRef[4], "4.0", "", 1);
                    dataS.addValue(dataE[4], "4.0", "", 2);
                    renderer.SetItemPaint(4, 0, gpSpectrum);


                    dataS.addValue(data.Array[5], "8.0", "");
                    dataS.addValue(dataRef[5], "8.0", "", 1);
                    dataS.addValue(dataE[5], "8.0", "", 2);
                    renderer.SetItemPaint(5, 0, gpSpectrum);


                    dataS.addValue(data.Array[6], "16.0", "");
                    dataS.addValue(dataRef[6], "16.0", "", 1);
                    dataS.addValue(dataE[6], "16.0", "", 2);
                    renderer.SetItemPaint(6, 0, gpSpectrum);


                    dataS.addValue(data.Array[7], "31.5", "");
                    dataS.addValue(dataRef[7], "31.5", "", 1);
                    dataS.addValue(dataE[7], "31.5", "", 2);
                    renderer.SetItemPaint(7, 0, gpSpectrum);


                    dataS.addValue(data.Array[8], "63.0", "");
                    dataS.addValue(dataRef[8], "63.0", "", 1);
                    dataS.addValue(dataE[8], "63.0", "", 2);
                    renderer.SetItemPaint(8, 0, gpSpectrum);


                    dataS.addValue(data.Array[9], "125", "");
                    dataS.addValue(dataRef[9], "125", "", 1);
                    dataS.addValue(dataE[9], "125", "", 2);
                    renderer.SetItemPaint(9, 0, gpSpectrum);


                    dataS.addValue(data.Array[10], "T Wf", "");
                    dataS.addValue(dataRef[10], "T Wf", "", 1);
                    dataS.addValue(dataE[10], "T Wf", "", 2);
                    renderer.SetItemPaint(10, 0, gpTotal);


                    dataS.addValue(data.Array[11], "T Wd", "");
                    dataS.addValue(dataRef[11], "T Wd", "", 1);
                    dataS.addValue(dataE[11], "T Wd", "", 2);
                    renderer.SetItemPaint(11, 0, gpTotal);


                    dataS.addValue(data.Array[12], "T Wm", "");
                    dataS.addValue(dataRef[12], "T Wm", "", 1);
                    dataS.addValue(dataE[12], "T Wm", "", 2);
                    renderer.SetItemPaint(12, 0, gpTotal);
                } else


                    if (data.Size == 7) {
                        // 7 bars: the names run from 63 to 4k whatever labelVersion is, and none
                        // of them is a total.
                        dataS.addValue(data.Array[0], "63", "");
                        dataS.addValue(dataRef[0], "63", "", 1);
                        dataS.addValue(dataE[0], "63", "", 2);
                        renderer.SetItemPaint(0, 0, gpSpectrum);

                        dataS.addValue(data.Array[1], "125", "");
                        dataS.addValue(dataRef[1], "125", "", 1);
                        dataS.addValue(dataE[1], "125", "", 2);
                        renderer.SetItemPaint(1, 0, gpSpectrum);


                        dataS.addValue(data.Array[2], "250", "");
                        dataS.addValue(dataRef[2], "250", "", 1);
                        dataS.addValue(dataE[2], "250", "", 2);
                        renderer.SetItemPaint(2, 0, gpSpectrum);


                        dataS.addValue(data.Array[3], "500", "");
                        dataS.addValue(dataRef[3], "500", "", 1);
                        dataS.addValue(dataE[3], "500", "", 2);
                        renderer.SetItemPaint(3, 0, gpSpectrum);


                        dataS.addValue(data.Array[4], "1k", "");
                        dataS.addValue(dataRef[4], "1k", "", 1);
                        dataS.addValue(dataE[4], "1k", "", 2);
                        renderer.SetItemPaint(4, 0, gpSpectrum);


                        dataS.addValue(data.Array[5], "2k", "");
                        dataS.addValue(dataRef[5], "2k", "", 1);
                        dataS.addValue(dataE[5], "2k", "", 2);
                        renderer.SetItemPaint(5, 0, gpSpectrum);


                        dataS.addValue(data.Array[6], "4k", "");
                        dataS.addValue(dataRef[6], "4k", "", 1);
                        dataS.addValue(dataE[6], "4k", "", 2);
                        renderer.SetItemPaint(6, 0, gpSpectrum);
                    } else

                        if (data.Size == 14) {
                            // 14 bars: eleven bands from 0.125 to 125, then totals at indices 11
                            // to 13.
                            dataS.addValue(data.Array[0], "0.125", "");
                            dataS.addValue(dataRef[0], "0.125", "", 1);
                            dataS.addValue(dataE[0], "0.125", "", 2);
                            renderer.SetItemPaint(0, 0, gpSpectrum);

                            dataS.addValue(data.Array[1], "0.25", "");
                            dataS.addValue(dataRef[1], "0.25", "", 1);
                            dataS.addValue(dataE[1], "0.25", "", 2);
                            renderer.SetItemPaint(1, 0, gpSpectrum);

                            dataS.addValue(data.Array[2], "0.5", "");
                            dataS.addValue(dataRef[2], "0.5", "", 1);
                            dataS.addValue(dataE[2], "0.5", "", 2);
                            renderer.SetItemPaint(2, 0, gpSpectrum);

                            dataS.addValue(data.Array[3], "1.0", "");
                            dataS.addValue(dataRef[3], "1.0", "", 1);
                            dataS.addValue(dataE[3], "1.0", "", 2);
                            renderer.SetItemPaint(3, 0, gpSpectrum);

                            dataS.addValue(data.Array[4], "2.0", "");
                            dataS.addValue(dataRef[4], "2.0", "", 1);
                            dataS.addValue(dataE[4], "2.0", "", 2);
                            renderer.SetItemPaint(4, 0, gpSpectrum);


                            dataS.addValue(data.Array[5], "4.0", "");
                            dataS.addValue(dataRef[5], "4.0", "", 1);
                            dataS.addValue(dataE[5], "4.0", "", 2);
                            renderer.SetItemPaint(5, 0, gpSpectrum);


                            dataS.addValue(data.Array[6], "8.0", "");
                            dataS.addValue(dataRef[6], "8.0", "", 1);
                            dataS.addValue(dataE[6], "8.0", "", 2);
                            renderer.SetItemPaint(6, 0, gpSpectrum);


                            dataS.addValue(data.Array[7], "16.0", "");
                            dataS.addValue(dataRef[7], "16.0", "", 1);
                            dataS.addValue(dataE[7], "16.0", "", 2);
                            renderer.SetItemPaint(7, 0, gpSpectrum);


                            dataS.addValue(data.Array[8], "31.5", "");
                            dataS.addValue(dataRef[8], "31.5", "", 1);
                            dataS.addValue(dataE[8], "31.5", "", 2);
                            renderer.SetItemPaint(8, 0, gpSpectrum);


                            dataS.addValue(data.Array[9], "63.0", "");
                            dataS.addValue(dataRef[9], "63.0", "", 1);
                            dataS.addValue(dataE[9], "63.0", "", 2);
                            renderer.SetItemPaint(9, 0, gpSpectrum);


                            dataS.addValue(data.Array[10], "125", "");
                            dataS.addValue(dataRef[10], "125", "", 1);
                            dataS.addValue(dataE[10], "125", "", 2);
                            renderer.SetItemPaint(10, 0, gpSpectrum);


                            dataS.addValue(data.Array[11], "T Wf", "");
                            dataS.addValue(dataRef[11], "T Wf", "", 1);
                            dataS.addValue(dataE[11], "T Wf", "", 2);
                            renderer.SetItemPaint(11, 0, gpTotal);


                            dataS.addValue(data.Array[12], "T Wd", "");
                            dataS.addValue(dataRef[12], "T Wd", "", 1);
                            dataS.addValue(dataE[12], "T Wd", "", 2);
                            renderer.SetItemPaint(12, 0, gpTotal);


                            dataS.addValue(data.Array[13], "T Wm", "");
                            dataS.addValue(dataRef[13], "T Wm", "", 1);
                            dataS.addValue(dataE[13], "T Wm", "", 2);
                            renderer.SetItemPaint(13, 0, gpTotal);
                        } else

                            if (data.Size == 21) {
                                // 21 bars: every bar in gpSpectrum and no totals. Names from 2.0k
                                // upward keep the ".0" that getFrequencyLabel also uses.
                                dataS.addValue(data.Array[0], "50", "");
                                dataS.addValue(dataRef[0], "50", "", 1);
                                dataS.addValue(dataE[0], "50", "", 2);
                                renderer.SetItemPaint(0, 0, gpSpectrum);


                                dataS.addValue(data.Array[1], "63", "");
                                dataS.addValue(dataRef[1], "63", "", 1);
                                dataS.addValue(dataE[1], "63", "", 2);
                                renderer.SetItemPaint(1, 0, gpSpectrum);


                                dataS.addValue(data.Array[2], "80", "");
                                dataS.addValue(dataRef[2], "80", "", 1);
                                dataS.addValue(dataE[2], "80", "", 2);
                                renderer.SetItemPaint(2, 0, gpSpectrum);


                                dataS.addValue(data.Array[3], "100", "");
                                dataS.addValue(dataRef[3], "100", "", 1);
                                dataS.addValue(dataE[3], "100", "", 2);
                                renderer.SetItemPaint(3, 0, gpSpectrum);


                                dataS.addValue(data.Array[4], "125", "");
                                dataS.addValue(dataRef[4], "125", "", 1);
                                dataS.addValue(dataE[4], "125", "", 2);
                                renderer.SetItemPaint(4, 0, gpSpectrum);


                                dataS.addValue(data.Array[5], "160", "");
                                dataS.addValue(dataRef[5], "160", "", 1);
                                dataS.addValue(dataE[5], "160", "", 2);
                                renderer.SetItemPaint(5, 0, gpSpectrum);


                                dataS.addValue(data.Array[6], "200", "");
                                dataS.addValue(dataRef[6], "200", "", 1);
                                dataS.addValue(dataE[6], "200", "", 2);
                                renderer.SetItemPaint(6, 0, gpSpectrum);


                                dataS.addValue(data.Array[7], "250", "");
                                dataS.addValue(dataRef[7], "250", "", 1);
                                dataS.addValue(dataE[7], "250", "", 2);
                                renderer.SetItemPaint(7, 0, gpSpectrum);


                                dataS.addValue(data.Array[8], "315", "");
                                dataS.addValue(dataRef[8], "315", "", 1);
                                dataS.addValue(dataE[8], "315", "", 2);
                                renderer.SetItemPaint(8, 0, gpSpectrum);


                                dataS.addValue(data.Array[9], "400", "");
                                dataS.addValue(dataRef[9], "400", "", 1);
                                dataS.addValue(dataE[9], "400", "", 2);
                                renderer.SetItemPaint(9, 0, gpSpectrum);


                                dataS.addValue(data.Array[10], "500", "");
                                dataS.addValue(dataRef[10], "500", "", 1);
                                dataS.addValue(dataE[10], "500", "", 2);
                                renderer.SetItemPaint(10, 0, gpSpectrum);


                                dataS.addValue(data.Array[11], "630", "");
                                dataS.addValue(dataRef[11], "630", "", 1);
                                dataS.addValue(dataE[11], "630", "", 2);
                                renderer.SetItemPaint(11, 0, gpSpectrum);


                                dataS.addValue(data.Array[12], "800", "");
                                dataS.addValue(dataRef[12], "800", "", 1);
                                dataS.addValue(dataE[12], "800", "", 2);
                                renderer.SetItemPaint(12, 0, gpSpectrum);


                                dataS.addValue(data.Array[13], "1k", "");
                                dataS.addValue(dataRef[13], "1k", "", 1);
                                dataS.addValue(dataE[13], "1k", "", 2);
                                renderer.SetItemPaint(13, 0, gpSpectrum);


                                dataS.addValue(data.Array[14], "1.25k", "");
                                dataS.addValue(dataRef[14], "1.25k", "", 1);
                                dataS.addValue(dataE[14], "1.25k", "", 2);
                                renderer.SetItemPaint(14, 0, gpSpectrum);


                                dataS.addValue(data.Array[15], "1.6k", "");
                                dataS.addValue(dataRef[15], "1.6k", "", 1);
                                dataS.addValue(dataE[15], "1.6k", "", 2);
                                renderer.SetItemPaint(15, 0, gpSpectrum);


                                dataS.addValue(data.Array[16], "2.0k", "");
                                dataS.addValue(dataRef[16], "2.0k", "", 1);
                                dataS.addValue(dataE[16], "2.0k", "", 2);
                                renderer.SetItemPaint(16, 0, gpSpectrum);


                                dataS.addValue(data.Array[17], "2.5k", "");
                                dataS.addValue(dataRef[17], "2.5k", "", 1);
                                dataS.addValue(dataE[17], "2.5k", "", 2);
                                renderer.SetItemPaint(17, 0, gpSpectrum);


                                dataS.addValue(data.Array[18], "3.15k", "");
                                dataS.addValue(dataRef[18], "3.15k", "", 1);
                                dataS.addValue(dataE[18], "3.15k", "", 2);
                                renderer.SetItemPaint(18, 0, gpSpectrum);


                                dataS.addValue(data.Array[19], "4.0k", "");
                                dataS.addValue(dataRef[19], "4.0k", "", 1);
                                dataS.addValue(dataE[19], "4.0k", "", 2);
                                renderer.SetItemPaint(19, 0, gpSpectrum);


                                dataS.addValue(data.Array[20], "5.0k", "");
                                dataS.addValue(dataRef[20], "5.0k", "", 1);
                                dataS.addValue(dataE[20], "5.0k", "", 2);
                                renderer.SetItemPaint(20, 0, gpSpectrum);
                            } else

                                if (data.Size == 12) {
                                    // 12 bars: the first twelve categories of the 21-bar layout,
                                    // all in gpSpectrum.
                                    dataS.addValue(data.Array[0], "50", "");
                                    dataS.addValue(dataRef[0], "50", "", 1);
                                    dataS.addValue(dataE[0], "50", "", 2);
                                    renderer.SetItemPaint(0, 0, gpSpectrum);


                                    dataS.addValue(data.Array[1], "63", "");
                                    dataS.addValue(dataRef[1], "63", "", 1);
                                    dataS.addValue(dataE[1], "63", "", 2);
                                    renderer.SetItemPaint(1, 0, gpSpectrum);


                                    dataS.addValue(data.Array[2], "80", "");
                                    dataS.addValue(dataRef[2], "80", "", 1);
                                    dataS.addValue(dataE[2], "80", "", 2);
                                    renderer.SetItemPaint(2, 0, gpSpectrum);


                                    dataS.addValue(data.Array[3], "100", "");
                                    dataS.addValue(dataRef[3], "100", "", 1);
                                    dataS.addValue(dataE[3], "100", "", 2);
                                    renderer.SetItemPaint(3, 0, gpSpectrum);


                                    dataS.addValue(data.Array[4], "125", "");
                                    dataS.addValue(dataRef[4], "125", "", 1);
                                    dataS.addValue(dataE[4], "125", "", 2);
                                    renderer.SetItemPaint(4, 0, gpSpectrum);


                                    dataS.addValue(data.Array[5], "160", "");
                                    dataS.addValue(dataRef[5], "160", "", 1);
                                    dataS.addValue(dataE[5], "160", "", 2);
                                    renderer.SetItemPaint(5, 0, gpSpectrum);


                                    dataS.addValue(data.Array[6], "200", "");
                                    dataS.addValue(dataRef[6], "200", "", 1);
                                    dataS.addValue(dataE[6], "200", "", 2);
                                    renderer.SetItemPaint(6, 0, gpSpectrum);


                                    dataS.addValue(data.Array[7], "250", "");
                                    dataS.addValue(dataRef[7], "250", "", 1);
                                    dataS.addValue(dataE[7], "250", "", 2);
                                    renderer.SetItemPaint(7, 0, gpSpectrum);


                                    dataS.addValue(data.Array[8], "315", "");
                                    dataS.addValue(dataRef[8], "315", "", 1);
                                    dataS.addValue(dataE[8], "315", "", 2);
                                    renderer.SetItemPaint(8, 0, gpSpectrum);


                                    dataS.addValue(data.Array[9], "400", "");
                                    dataS.addValue(dataRef[9], "400", "", 1);
                                    dataS.addValue(dataE[9], "400", "", 2);
                                    renderer.SetItemPaint(9, 0, gpSpectrum);


                                    dataS.addValue(data.Array[10], "500", "");
                                    dataS.addValue(dataRef[10], "500", "", 1);
                                    dataS.addValue(dataE[10], "500", "", 2);
                                    renderer.SetItemPaint(10, 0, gpSpectrum);


                                    dataS.addValue(data.Array[11], "630", "");
                                    dataS.addValue(dataRef[11], "630", "", 1);
                                    dataS.addValue(dataE[11], "630", "", 2);
                                    renderer.SetItemPaint(11, 0, gpSpectrum);
                                }
        // This keeps the cursor at most data.Size - 1, the last index.
        if (data.Size > 0 && cursor >= data.Size)
            cursor = data.Size - 1;
    }


    public void RangeUp() {

    }

    public void RangeUp(double size) {

    }

    public void ZoomOut() {

    }

    public void ZoomIn() {

    }

    public void RangeDown() {
    }

    public void RangeDown(double size) {


    }

    public void ZoomOutX() {
    }

    public void ZoomInX() {
    }

    public void ReLoadChart() {

    }


    /**
     * Called when CursorRight runs past the last bar. It does nothing while zoomX is 16. Otherwise
     * i = round(XCoordinate * size) is added to rangeX, and the cursor moves back by i when it is
     * above i or drops to 0 when it is below i. With i = 3, cursor 10 becomes 7, cursor 2 becomes
     * 0 and cursor 3 stays.
     */
    public void RangeLeft(double size) {
        if (zoomX == 16) return;
        int i = (int) Math.round(XCoordinate * size);
        rangeX = rangeX + i;
        if (cursor > i && i > 0) {
            cursor = cursor - i;
        } else {
            if (cursor < i)
                cursor = 0;
        }

    }

    /**
     * Called when CursorLeft is at bar 0, with i = round(XCoordinate * size). When rangeX is at
     * least i, rangeX drops by i and the cursor rises by i if the sum stays under 200, or is set
     * to 200 if the sum passes 200; a sum of exactly 200 leaves it unchanged. Otherwise rangeX is
     * reset to 0. The cursor can end beyond data.Size - 1, and fillDataset's clamp brings it back
     * on the next draw.
     */
    public void RangeRight(double size) {
        int i = (int) Math.round(XCoordinate * size);
        if (rangeX >= i) {
            rangeX = rangeX - i;
            if (cursor + i < 200 && i > 0) {
                cursor = cursor + i;
            } else {
                if (cursor + i > 200) cursor = 200;
            }
        } else rangeX = 0;

    }


    /**
     * Returns the counter that RangeLeft and RangeRight maintain.
     */
    public int GetRangeX() {
        return rangeX;
    }

    public int GetZoomX() {
        return zoomX;
    }

    /**
     * Overwrites the counter directly, without moving the cursor.
     */
    public void SetRangeX(int value) {
        rangeX = value;
    }

    public void SetMinZoomX(int value) {
        minZoomX = value;
    }

    /**
     * Moves the cursor toward a touched x position. Touches outside the view's vertical extent on
     * screen are ignored, and a touch exactly on the cursor does nothing. The work runs on a new
     * thread because it sleeps while waiting for redraws.
     */
    public void OnClick(MotionEvent me) {
        int[] location = new int[2];
        this.getLocationOnScreen(location);
        // Compares the raw screen Y with the view's top and bottom on screen, taken from
        // getLocationOnScreen and getHeight.
        if (location[1] + this.getHeight() < me.getRawY()) return;
        if (location[1] > me.getRawY()) return;

        // getX is relative to the view, the same space as cursorXCoordinate.
        final double x = me.getX();

        // step once, wait for the redraw to learn the bar width, then walk to the touched bar
        if (x < cursorXCoordinate) {

            // Example: cursor at 500 and touch at 380. One CursorLeft is drawn and the cursor
            // moves to 470, so cursorStepSize = 30 and round(90 / 30) = 3 more steps follow, four
            // bars in all. The later steps are not waited for, because the width is already known.
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        double xx = cursorXCoordinate;
                        CursorLeft();
                        int i = 0;
                        // Polls every 10 ms for the redraw that updates cursorXCoordinate, and
                        // gives up after about one second, or 100 polls, if it never changes, for
                        // example when the cursor cannot move.
                        while (xx == cursorXCoordinate) {
                            sleep(10);
                            i++;
                            if (i > 100) return;
                        }

                        // Stored for later use by CursorLeft(double) and CursorRight(double) as
                        // the pixels per bar.
                        cursorStepSize = xx - cursorXCoordinate;
                        if (cursorStepSize != 0.0) {
                            int step = (int) Math.round((cursorXCoordinate - x) / cursorStepSize);
                            if (step > 0) {
                                for (int ii = 0; ii < step; ii++) {
                                    CursorLeft();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A failure puts its text into Message, and the next SetCursorString
                        // replaces it.
                        Message = ex.getMessage();
                    }
                }
            };
            t.start();
        }
        // Mirror of the left case. For example, with the cursor at 300 and a touch at 420, if the
        // first step lands at 330 the step is 30 and round(90 / 30) = 3 more steps follow.
        if (x > cursorXCoordinate) {

            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        double xx = cursorXCoordinate;
                        CursorRight();
                        int i = 0;
                        // Same 10 ms polling and one-second limit as on the left side.
                        while (xx == cursorXCoordinate) {
                            sleep(10);
                            i++;
                            if (i > 100) return;
                        }

                        // Pixels per bar measured from the one step to the right.
                        cursorStepSize = cursorXCoordinate - xx;
                        if (cursorStepSize != 0.0) {
                            int step = (int) Math.round((x - cursorXCoordinate) / cursorStepSize);
                            if (step > 0) {
                                for (int ii = 0; ii < step; ii++) {
                                    CursorRight();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Message = ex.getMessage();
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Reacts only to ACTION_DOWN, so a drag does not move the cursor again.
     */
    private View.OnTouchListener tListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View p1, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                OnClick(event);
            }

            // Returning true for every event consumes the whole gesture, so the view keeps
            // receiving its later events and they are not passed to other handlers.
            return true;
        }
    };


}
