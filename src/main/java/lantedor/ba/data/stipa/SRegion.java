/*
 * Holds a list of points, seeded with one MDPoint. AVG collects GetAVG from enabled points only
 * and hands that list to the static BResult.GetAVG.
 */
package lantedor.ba.data.stipa;

import java.util.ArrayList;

import lantedor.ba.data.BResult;
import lantedor.ba.data.SoundLevelResult;

public class SRegion {

    public ArrayList<MDPoint> pointsList;
    public static final int Size = 7;

    public SRegion() {
        pointsList = new ArrayList<>();
        pointsList.add(new MDPoint());
    }

    public SoundLevelResult AVG(){

        ArrayList<SoundLevelResult> tempArr = new ArrayList<>();

        for(MDPoint mit:pointsList){
            if(mit.isEnable){
                tempArr.add(mit.GetAVG());
            }
        }

        return BResult.GetAVG(tempArr);
    }

}
