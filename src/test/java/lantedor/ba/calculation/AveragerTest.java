package lantedor.ba.calculation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import lantedor.ba.data.Project;
import lantedor.ba.data.SystemData;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/**
 * Averager through the project's result tables (Results/BResult), as the task windows read them.
 */
public class AveragerTest {

    @Test
    public void positionAverageIsEnergeticSpreadIsMaxMinusMinAndEmptyCellsStayMarked()
    {
        SystemData sd = new SystemData();
        // ISO 16283: two position slots, only position 0 measured.
        Project p = sd.GetProjObject("Object").GetProject(sd, "Task", Project.TaskType.STL.GetFullName(),
                Project.Norm.ISO16283.GetFullName(), "guid");
        p.CreateSoundLevelResult(SoundLevelType.Source, 0, 0).SetVal(60, 10);
        p.CreateSoundLevelResult(SoundLevelType.Source, 0, 0).SetVal(70, 10);
        p.CreateSoundLevelResult(SoundLevelType.Source, 0, 0); // band 10 left at -100

        double energetic = 10 * Math.log10((Math.pow(10, 6) + Math.pow(10, 7)) / 2);
        assertEquals(energetic, p.GetSoundLevelAVG(SoundLevelType.Source, 0, 0).GetVal(10), 1e-9);
        // the unmeasured slot 1 does not pull the task average down
        assertEquals(energetic, p.GetSoundLevelAVG(SoundLevelType.Source).GetVal(10), 1e-9);
        assertEquals(10.0, p.GetSoundLevelDEL(SoundLevelType.Source, 0, 0).GetVal(10), 1e-9);

        // a column without values keeps exactly the "no value" mark
        assertEquals(-100.0, p.GetSoundLevelAVG(SoundLevelType.Source, 0, 0).GetVal(3), 0);
        assertEquals(-100.0, p.GetSoundLevelDEL(SoundLevelType.Source, 0, 0).GetVal(3), 0);
        assertEquals(-100.0, p.GetSoundLevelAVG(SoundLevelType.Receiving).GetVal(10), 0);
    }
}
