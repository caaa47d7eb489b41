/*
 * Holds a list of sound level results with two flags and a label. GetAVG and GetDEL pass that list
 * to the getAVG and getDEL helpers inherited from BResult.
 */
package lantedor.ba.data.stipa;

import java.util.ArrayList;

import lantedor.ba.data.BResult;
import lantedor.ba.data.SoundLevelResult;

public class MDPoint extends BResult {

    public ArrayList<SoundLevelResult> mResults;//results
    public boolean isDone;
    public boolean isEnable;
    public String uLabel;

    public MDPoint() {
        mResults = new ArrayList<>();
        isDone = false;
        isEnable = true;
        uLabel = "";
    }

    public SoundLevelResult GetAVG() {
        return getAVG(mResults);
    }

    public SoundLevelResult GetDEL() {
        return getDEL(mResults);
    }
}
