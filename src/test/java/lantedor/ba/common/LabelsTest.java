package lantedor.ba.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped labels_xx.xml files, taken the way HomeActivity.onCreate and the language spinner
 * take them: LabelsManager.CheckLabels copies them from the class path into the working folder,
 * ReloadLabelsFromFile(lang) sets the Labels fields from there.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everySpinnerLanguageIsShippedCompleteAndSwitchesBackToEnglish() throws Exception {
        List<Field> settable = new ArrayList<>();
        Map<Field, Object> before = new HashMap<>();
        for (Field f : Labels.class.getDeclaredFields()) {
            if (f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) {
                settable.add(f);
                before.put(f, f.get(null));
            }
        }
        LabelsManager lm = new LabelsManager(folder.getRoot().getPath() + "/");
        lm.CheckLabels();
        try {
            // the spinner's languages: HomeActivity.Lang, in spinner order, en first
            for (Object lang : Class.forName("lantedor.ba.HomeActivity$Lang").getEnumConstants()) {
                String name = ((Enum<?>) lang).name();
                for (Field f : settable) f.set(null, null);
                // throws when the file was not shipped (so not copied) or is not well-formed XML
                lm.ReloadLabelsFromFile(name);
                for (Field f : settable) assertNotNull(name + ": no label " + f.getName(), f.get(null));
                if (name.equals("en")) assertEquals("Yes", Labels.Yes);
                else assertNotEquals(name, "Yes", Labels.Yes);
            }
            lm.ReloadLabelsFromFile("en");
            assertEquals("Yes", Labels.Yes);
            assertEquals("Building Acoustics Assistant", Labels.AppTitle);
        } finally {
            for (Field f : settable) f.set(null, before.get(f));
        }
    }
}
