/*
 * Bundles a list of Stipa runs, a distortion region, the current ambient noise result and the
 * current source calibration value. The constructor seeds one Stipa and a calibration value of 0.
 */
package lantedor.ba.data.stipa;

import java.util.ArrayList;

public class StiCombo {
    public ArrayList<Stipa> pStipa;
    public double pSourceCalibrationCurrent;
    public AmbientNoiseResult pAmbientNoiseCurrent;
    public SRegion pDistortion;

    public StiCombo(){
        pStipa = new ArrayList<>();
        pStipa.add(new Stipa());
        pDistortion = new SRegion();
        pAmbientNoiseCurrent = new AmbientNoiseResult();
        pSourceCalibrationCurrent = 0;
    }

}
