package lantedor.ba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import lantedor.ba.common.Labels;
import lantedor.ba.common.StipaDisplay;
import lantedor.ba.data.Project;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static double gZ=0.0, gD=5.0;

    private ViewAnimator viewAnimator;
    private static AssManager aManager;

    private boolean saveParameters, isBigSize;
    public boolean isLandscape; 

    private String activeProjGuid;

    public StipaDisplay myStipaDisplay;
    
    private int myWidth;

    /**
     * Slot 0 holds the header and slots 1 to 10 take one enabled result each, in the fixed order
     * of the blocks below. Whatever is left after the last filled slot is cleared, so turning a
     * flag off never leaves a stale value on screen.
     */
    private void fillDisplaingStipaResults(RelativeLayout rL, final Project p, boolean change){

        TextView tv = getTextView(rL, 0);
        // A stored position larger than the project's position count falls back to 0 (averaged).
        // For example, a saved 5 on a project with 3 positions shows the average.
        if (myStipaDisplay.SourcePosition > p.GetStipaSourcePositionNumber()) myStipaDisplay.SourcePosition = 0;
        // Position 0 means averaged, so iSource is -1 in that case and 0-based otherwise.
        int iSource = myStipaDisplay.SourcePosition - 1;
        if (tv != null) tv.setText((myStipaDisplay.SourcePosition == 0) ? Labels.Averaged + ":" : Labels.Position + " " + myStipaDisplay.SourcePosition + ":");

        // Only when change is set are the font sizes reset (slot 1 at 30, the rest at 18) and the
        // fullscreen icon restored. The enlarged panel passes false so it keeps the sizes it has
        // just chosen.
        if (change) {
            for(int i = 0; i < 11; i++) {
                TextView textView = getTextView(rL, i);

                if(textView != null){
                    if(i == 1){
                        textView.setTextSize((float) 30.0);
                    } else {
                        textView.setTextSize((float) 18);
                    }
                }
            }
            ImageView imageView = (ImageView) rL.findViewById(R.id.panelMax);
            imageView.setImageResource(R.drawable.ico_fullscreen_w);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSizePanelResult(p);
                }
            });
        }
        // This sums the pixel line height (bottom minus top) of every filled row and sets the
        // portrait panel height from it. Each addition is truncated to int.
        int textSum = 0;
        int indexNotEmpty = 0;
        // Each enabled flag takes the next free slot. The first enabled result therefore always
        // lands in slot 1, which gets the large font.
        if (myStipaDisplay.STI) {
            indexNotEmpty++;
            TextView tv1 = getTextView(rL, indexNotEmpty);
            if (tv1 != null) {
                // When the unit is CIS, the STI flag shows the CIS value and the CIS flag shows
                // the STI value. This matches the checkbox labels, which swap the same way in the
                // settings dialog.
                if (myStipaDisplay.UnitIsSTI) tv1.setText(p.GetSTIResult(Labels.SSTI, true, iSource, pointIsDecimalSeparator()));
                else tv1.setText(p.GetSTIResult(Labels.SCIS, true, iSource, pointIsDecimalSeparator()));

                Paint paint = tv1.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.CIS) {
            indexNotEmpty++;
            TextView tv2 = getTextView(rL, indexNotEmpty);
            if (tv2 != null) {
                if (myStipaDisplay.UnitIsSTI) tv2.setText(p.GetSTIResult(Labels.SCIS, true, iSource, pointIsDecimalSeparator()));
                else tv2.setText(p.GetSTIResult(Labels.SSTI, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv2.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.Deviation) {
            indexNotEmpty++;

            TextView tv3 = getTextView(rL, indexNotEmpty);
            if (tv3 != null) {
                if (myStipaDisplay.UnitIsSTI)
                    tv3.setText(p.GetSTIResult(Labels.SDeviation, true, iSource, pointIsDecimalSeparator()));
                else
                    tv3.setText(p.GetSTIResult("DeviationCis", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv3.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.STI_Deviation) {
            indexNotEmpty++;

            TextView tv4 = getTextView(rL, indexNotEmpty);
            if (tv4 != null) {
                if (myStipaDisplay.UnitIsSTI)
                    tv4.setText(p.GetSTIResult(Labels.SSTI_Deviation, true, iSource, pointIsDecimalSeparator()));
                else
                    tv4.setText(p.GetSTIResult("CIS-Deviation", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv4.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.STImin) {
            indexNotEmpty++;
            TextView tv5 = getTextView(rL, indexNotEmpty);
            if (tv5 != null) {
                if (myStipaDisplay.UnitIsSTI) tv5.setText(p.GetSTIResult(Labels.SSTImin, true, iSource, pointIsDecimalSeparator()));
                else tv5.setText(p.GetSTIResult("CIS min", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv5.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.Delta) {
            indexNotEmpty++;
            TextView tv6 = getTextView(rL, indexNotEmpty);
            if (tv6 != null) {
                if (myStipaDisplay.UnitIsSTI) tv6.setText(p.GetSTIResult(Labels.DEL, true, iSource, pointIsDecimalSeparator()));
                else tv6.setText(p.GetSTIResult("DELCis", true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv6.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.LAeq) {
            indexNotEmpty++;
            TextView tv7 = getTextView(rL, indexNotEmpty);
            if (tv7 != null) {
                tv7.setText(p.GetSTIResult(Labels.SLAeq, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv7.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.LCeq) {
            indexNotEmpty++;
            TextView tv8 = getTextView(rL, indexNotEmpty);
            if (tv8 != null) {
                tv8.setText(p.GetSTIResult(Labels.SLCeq, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv8.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.Points) {
            indexNotEmpty++;
            TextView tv9 = getTextView(rL, indexNotEmpty);
            if (tv9 != null) {
                tv9.setText(p.GetSTIResult(Labels.SPoints, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv9.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        if (myStipaDisplay.ToleranceLimits) {
            indexNotEmpty++;
            TextView tv10 = getTextView(rL, indexNotEmpty);
            if (tv10 != null) {
                tv10.setText(p.GetSTIResult(Labels.SToleranceLimits, true, iSource, pointIsDecimalSeparator()));
                Paint paint = tv10.getPaint();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                textSum = (int) (textSum + (fontMetrics.bottom - fontMetrics.top));
            }
        }
        // indexNotEmpty now equals the last filled slot, so it is moved one past it. For example,
        // with three flags on, slots 1 to 3 are filled and slots 4 to 10 are cleared.
        indexNotEmpty++;
        // In portrait the panel height follows its content, with 40 px added to the text heights.
        // In landscape the layout height is left as it is.
        if(!isLandscape){
            ViewGroup.LayoutParams pr = rL.getLayoutParams();
            textSum = textSum + 40;
            pr.height = textSum;
            rL.setLayoutParams(pr);
        }

        // Distortion tasks collapse the panel to 0 by 0. This runs after the portrait sizing so
        // that it always wins.
        if(p.GetTypeFullName().compareTo(Project.TaskType.Distortion.GetFullName()) == 0){
            ViewGroup.LayoutParams pr = rL.getLayoutParams();
            pr.height = 0;
            pr.width = 0;
            rL.setLayoutParams(pr);
        }

        // clear the text views left unused
        for(int i = indexNotEmpty; i < 11; i++){
            TextView tV = getTextView(rL, i);
            if(tV != null){

                tV.setText("");
            }
        }
    }

    /**
     * Enlarges the result panel. In landscape it takes half the screen width. Slot 1 shrinks in
     * steps of 2 until a header-length sample fits myWidth, and the other slots shrink until a
     * value-length sample fits half of it.
     */
    private void setSizePanelResult(Project p){
        RelativeLayout spaceResult = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceResult);
        final ImageView imageView = (ImageView) spaceResult.findViewById(R.id.panelMax);
        //now is Big size

        isBigSize = true;

        int width = 0;
        int heigth = 0;
        if(isLandscape){

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            heigth = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
            ViewGroup.LayoutParams paramsS = spaceResult.getLayoutParams();
            paramsS.width = width/2;
            spaceResult.setLayoutParams(paramsS);
        }

        int fourText = (int) this.getResources().getDimension(R.dimen.sBig);
        int normalText = (int) this.getResources().getDimension(R.dimen.sMedium);

        // normalText is shared across slots. Once one slot has shrunk it, every later slot starts
        // from the smaller size.
        for(int i = 0; i < 11; i++) {
            TextView textView = getTextView(spaceResult, i);

            if(textView != null){
                if(i == 1){
                    textView.setTextSize(fourText);
                    // This sample stands in for the widest expected header line, so the loop sizes
                    // for the worst case rather than for the current text.
                    float widthPanel = textView.getPaint().measureText("Averaged: STI = 0.00 A++  ");
                    while(myWidth < widthPanel){
                        fourText = fourText - 2;
                        textView.setTextSize(fourText);
                        widthPanel = textView.getPaint().measureText("Averaged: STI = 0.00 A++  ");
                    }
                } else {
                    textView.setTextSize(normalText);
                    float widthPanel = textView.getPaint().measureText("STI = 0.00 A++ ");
                    while(myWidth/2 < widthPanel){
                        normalText = normalText - 2;
                        textView.setTextSize(normalText);
                        widthPanel = textView.getPaint().measureText("STI = 0.00 A++ ");
                    }
                }
            }
        }

        imageView.setImageResource(R.drawable.ico_minimize);
        // Minimizing rebuilds the task window for the active project instead of restoring the old
        // sizes one by one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //minimize panel
                OpenProjTaskWindow(activeProjGuid);
            }
        });

        // Pass false so the enlarged sizes and the minimize icon are not overwritten.
        fillDisplaingStipaResults(spaceResult, p, false);
    }

    /**
     * The dialog is always built on the start activity's UI thread, so callers may use this from
     * any thread.
     */
    private void displayingStipaResults(final RelativeLayout rL, final Project p){
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _displayingStipaResults(rL, p);
            }
        });
    }

    /**
     * Right-triangle helper: y = sqrt(d² − z²). With the defaults z = 0 and d = 5 the dialog opens
     * showing y = 5.00. If z is greater than d, the square root of a negative gives NaN.
     */
    private void facadeCalculation()
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(aManager.GetStartActivity());
        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();

        dialog.setTitle(Labels.GeometryOfLoudspeaker);

        final View dialogView = inflater.inflate(R.layout.facade_calculation, null);
        dialog.setView(dialogView);

        // This is a view inside the dialog, not a dialog button, so pressing Calculate leaves the
        // dialog open for more input.
        final Button btnCalculate = (Button) dialogView.findViewById(R.id.button4);
        btnCalculate.setText(Labels.Calculate);

        final EditText etZ = (EditText) dialogView.findViewById(R.id.textZ);
        final EditText etD = (EditText) dialogView.findViewById(R.id.textD);
        final EditText etY = (EditText) dialogView.findViewById(R.id.textY);

        etZ.setText(formatDouble(gZ, "%.2f"));
        etD.setText(formatDouble(gD, "%.2f"));
        double _s = Math.pow(gD*gD - gZ*gZ, 0.5);
        etY.setText(formatDouble(_s, "%.2f"));

        btnCalculate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try
                {
                    String s_z = etZ.getText().toString();

                    String s_s = etD.getText().toString();

                    // Commas are turned into points, so both "2,5" and "2.5" parse as 2.5.
                    Double z = Double.valueOf(s_z.replace(",", "."));
                    Double s = Double.valueOf(s_s.replace(",", "."));
                    // Both values are parsed before either is stored, so a bad entry in either
                    // field leaves gZ, gD and the shown y unchanged. Because they are static, the
                    // next dialog opens with the last accepted values.
                    gZ = z;
                    gD = s;

                    double y = Math.pow(s*s - z*z, 0.5);

                    etY.setText(formatDouble(y, "%.2f"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

        dialog.setNegativeButton(Labels.Close, null);

        dialog.setCancelable(true);
        dialog.create();
        dialog.show();

    }

    /**
     * Builds the STIPA display settings dialog. Checkbox n maps positionally to one flag. The
     * labels on checkboxes 1, 2, 4 and 5 follow the current unit, but the flags they write do not
     * change.
     */
    private void _displayingStipaResults(final RelativeLayout rL, final Project p) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(aManager.GetStartActivity());
        LayoutInflater inflater = aManager.GetStartActivity().getLayoutInflater();

        dialog.setTitle(Labels.Stipa);

        final View view = inflater.inflate(R.layout.stipa_displaying, null);
        dialog.setView(view);

        TextView ttt = (TextView) view.findViewById(R.id.text1);
        ttt.setText(Labels.SCheckWhatToDisplay);

        ttt = (TextView) view.findViewById(R.id.textSource);
        ttt.setText(Labels.SourcePosition);

        final Spinner source = (Spinner) view.findViewById(R.id.spinerSource);
        List<String> listSource = new ArrayList<String>();
        listSource.add(Labels.AVG);
        // Spinner item 0 is the average and item i is position i. This is the same encoding as
        // SourcePosition, so the index is stored without conversion.
        for (int i = 0; i < p.GetStipaSourcePositionNumber();i++) listSource.add("" + (i+1));
        ArrayAdapter<String> adaperSource = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item,listSource);
        adaperSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        source.setAdapter(adaperSource);

        ttt = (TextView) view.findViewById(R.id.textUnit);
        ttt.setText(Labels.MeasurementUnit);

        final Spinner unit = (Spinner) view.findViewById(R.id.spinerUnit);
        List<String> listUnit = new ArrayList<String>();
        listUnit.add("STI");
        listUnit.add("CIS");
        ArrayAdapter<String> adaperUnit = new ArrayAdapter<String>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item,listUnit);
        adaperUnit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unit.setAdapter(adaperUnit);

        if (myStipaDisplay.UnitIsSTI)
        {
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
            cb.setText(Labels.SSTI);
            // STI is forced on before the dialog opens, so the first result always starts checked.
            // Cancel does not undo this change in myStipaDisplay.
            myStipaDisplay.STI = true; cb.setChecked(myStipaDisplay.STI);
            cb = (CheckBox) view.findViewById(R.id.checkBox2);
            cb.setText(Labels.SCIS);
            cb.setChecked(myStipaDisplay.CIS);
            cb = (CheckBox) view.findViewById(R.id.checkBox3);
            cb.setText(Labels.SDeviation);
            cb.setChecked(myStipaDisplay.Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox4);
            cb.setText(Labels.SSTI + "-" +Labels.SDeviation);
            cb.setChecked(myStipaDisplay.STI_Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox5);
            cb.setText(Labels.SSTImin);
            cb.setChecked(myStipaDisplay.STImin);
            cb = (CheckBox) view.findViewById(R.id.checkBox6);
            cb.setText(Labels.DEL);
            cb.setChecked(myStipaDisplay.Delta);
            cb = (CheckBox) view.findViewById(R.id.checkBox7);
            cb.setText(Labels.SLAeq);
            cb.setChecked(myStipaDisplay.LAeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox8);
            cb.setText(Labels.SLCeq);
            cb.setChecked(myStipaDisplay.LCeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox9);
            cb.setText(Labels.SPoints);
            cb.setChecked(myStipaDisplay.Points);
            cb = (CheckBox) view.findViewById(R.id.checkBox10);
            cb.setText(Labels.SToleranceLimits);
            cb.setChecked(myStipaDisplay.ToleranceLimits);

            source.setSelection(myStipaDisplay.SourcePosition);
            if (myStipaDisplay.UnitIsSTI) unit.setSelection(0);
            else unit.setSelection(1);
        }
        else
        {
            // Same as the STI branch, with the first two labels swapped and CIS names used for the
            // deviation and minimum rows.
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
            cb.setText(Labels.SCIS);
            myStipaDisplay.STI = true; cb.setChecked(myStipaDisplay.STI);
            cb = (CheckBox) view.findViewById(R.id.checkBox2);
            cb.setText(Labels.SSTI);
            cb.setChecked(myStipaDisplay.CIS);
            cb = (CheckBox) view.findViewById(R.id.checkBox3);
            cb.setText(Labels.SDeviation);
            cb.setChecked(myStipaDisplay.Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox4);
            cb.setText(Labels.SCIS + "-" +Labels.SDeviation);
            cb.setChecked(myStipaDisplay.STI_Deviation);
            cb = (CheckBox) view.findViewById(R.id.checkBox5);
            cb.setText("CIS min");
            cb.setChecked(myStipaDisplay.STImin);
            cb = (CheckBox) view.findViewById(R.id.checkBox6);
            cb.setText(Labels.DEL);
            cb.setChecked(myStipaDisplay.Delta);
            cb = (CheckBox) view.findViewById(R.id.checkBox7);
            cb.setText(Labels.SLAeq);
            cb.setChecked(myStipaDisplay.LAeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox8);
            cb.setText(Labels.SLCeq);
            cb.setChecked(myStipaDisplay.LCeq);
            cb = (CheckBox) view.findViewById(R.id.checkBox9);
            cb.setText(Labels.SPoints);
            cb.setChecked(myStipaDisplay.Points);
            cb = (CheckBox) view.findViewById(R.id.checkBox10);
            cb.setText(Labels.SToleranceLimits);
            cb.setChecked(myStipaDisplay.ToleranceLimits);

            source.setSelection(myStipaDisplay.SourcePosition);
            if (myStipaDisplay.UnitIsSTI) unit.setSelection(0);
            else unit.setSelection(1);
        }

        // Flags are read back in the same checkbox order that fillDisplaingStipaResults uses to
        // assign slots.
        dialog.setPositiveButton(Labels.Apply,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int which) {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
                        myStipaDisplay.STI = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox2);
                        myStipaDisplay.CIS = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox3);
                        myStipaDisplay.Deviation = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox4);
                        myStipaDisplay.STI_Deviation = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox5);
                        myStipaDisplay.STImin = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox6);
                        myStipaDisplay.Delta = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox7);
                        myStipaDisplay.LAeq = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox8);
                        myStipaDisplay.LCeq = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox9);
                        myStipaDisplay.Points = cb.isChecked();
                        cb = (CheckBox) view.findViewById(R.id.checkBox10);
                        myStipaDisplay.ToleranceLimits = cb.isChecked();

                        myStipaDisplay.SourcePosition = source.getSelectedItemPosition();
                        // Only spinner item 0 means STI; any other item means CIS.
                        myStipaDisplay.UnitIsSTI = unit.getSelectedItemPosition() == 0;

                        // Save first, then rebuild the task window with the new flags.
                        saveParameters();

                        fillProjTaskWindowSTIPA(p.GetGuid());

                        // The rebuild happens at normal size, so an enlarged panel is enlarged
                        // again.
                        if(isBigSize){
                            setSizePanelResult(p);
                        }
                    }
                });

        dialog.setNegativeButton(Labels.Cancel, null);

        dialog.setCancelable(true);
        dialog.create();
        dialog.show();
    }

    /**
     * Maps slot 0..10 to text1..text11 in the given layout. Any other index returns null, and
     * every caller checks for null.
     */
    private TextView getTextView(RelativeLayout spaceResult, int i){

        if(i == 0){
            return (TextView) spaceResult.findViewById(R.id.text1);
        } else if(i == 1){
            return (TextView) spaceResult.findViewById(R.id.text2);
        } else if(i == 2){
            return (TextView) spaceResult.findViewById(R.id.text3);
        } else if(i == 3){
            return (TextView) spaceResult.findViewById(R.id.text4);
        } else if(i == 4){
            return (TextView) spaceResult.findViewById(R.id.text5);
        } else if(i == 5){
            return (TextView) spaceResult.findViewById(R.id.text6);
        } else if(i == 6){
            return (TextView) spaceResult.findViewById(R.id.text7);
        } else if(i == 7){
            return (TextView) spaceResult.findViewById(R.id.text8);
        } else if(i == 8){
            return (TextView) spaceResult.findViewById(R.id.text9);
        } else if(i == 9){
            return (TextView) spaceResult.findViewById(R.id.text10);
        } else if(i == 10){
            return (TextView) spaceResult.findViewById(R.id.text11);
        }
        return null;
    }
}
