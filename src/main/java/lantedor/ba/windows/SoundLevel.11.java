package lantedor.ba.windows;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;

/**
 * This class builds the settings form for the unit on connection 1. Every setting comes from a
 * reply found by a two-letter code, either requested through aManager or passed in as a stored
 * reply.
 */
public class SoundLevel {
    private AssManager aManager;

    // Fills the settings spinners and selects the values either read from the device
    // (when no stored reply is given) or parsed from the given replies, which makes them read-only.
    private void fillSettingsRT(View v, String howMeasuring, String diffuseField, String windscreen) {
        TextView textMeasuringMethod = v.findViewById(R.id.textMethod);
        textMeasuringMethod.setText(Labels.MeasuringMethod);

        TextView textRecordingTime = v.findViewById(R.id.textRecording);
        textRecordingTime.setText(Labels.RecTime);

        TextView textTimeStep = v.findViewById(R.id.textTimeStep);
        textTimeStep.setText(Labels.TimeStep);

        TextView textNoiseMargin = v.findViewById(R.id.textNoise);
        textNoiseMargin.setText(Labels.NoiseMargin);

        TextView textLevel = v.findViewById(R.id.textLevel);
        textLevel.setText(Labels.Level);

        TextView textFilter = v.findViewById(R.id.textFilter);
        textFilter.setText(Labels.DiffuseFilter);

        TextView textWindscreen = v.findViewById(R.id.textWindscreen);
        textWindscreen.setText(Labels.Windscreen);

        Spinner sMethod = v.findViewById(R.id.spinerMethod);
        // Item order is part of the parsing: device value "1" maps to index 0 and "2" to index 1.
        // Reordering or inserting items breaks the selections made from replies.
        List<String> methods = new ArrayList<>();
        methods.add(Labels.Decay);
        methods.add(Labels.Impulse);
        ArrayAdapter<String> dataAdapterMethod = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, methods);
        dataAdapterMethod
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sMethod.setAdapter(dataAdapterMethod);


        Spinner sRecording = v.findViewById(R.id.spinerRecording);
        // Index n is n seconds and index 0 is Auto; both reply parsers rely on this.
        List<String> recordings = new ArrayList<>();
        recordings.add(Labels.Auto);
        recordings.add("1s");
        recordings.add("2s");
        recordings.add("3s");
        recordings.add("4s");
        recordings.add("5s");
        recordings.add("6s");
        recordings.add("7s");
        recordings.add("8s");
        recordings.add("9s");
        recordings.add("10s");
        recordings.add("11s");
        recordings.add("12s");
        recordings.add("13s");
        recordings.add("14s");
        recordings.add("15s");
        recordings.add("16s");
        recordings.add("17s");
        recordings.add("18s");
        recordings.add("19s");
        recordings.add("20s");
        ArrayAdapter<String> dataAdapterRecording = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, recordings);
        dataAdapterRecording
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sRecording.setAdapter(dataAdapterRecording);


        Spinner sTimeStep = v.findViewById(R.id.spinerTimeStep);
        final TextView hTextTimeStep = v.findViewById(R.id.hideTextTimeStep);
        // Indexes 0..5 match the raw time step values the device reports.
        List<String> timeSteps = new ArrayList<>();
        timeSteps.add("2ms");
        timeSteps.add("5ms");
        timeSteps.add("10ms");
        timeSteps.add("20ms");
        timeSteps.add("25ms");
        timeSteps.add("50ms");
        ArrayAdapter<String> dataAdapterTimeStep = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, timeSteps);
        dataAdapterTimeStep
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sTimeStep.setAdapter(dataAdapterTimeStep);

        Spinner sNoise = v.findViewById(R.id.spinerNoise);
        // There are 41 items: "0.1dB", then "0.5dB" to "20.0dB" in 0.5dB steps. Index k for k of 1
        // or more matches device value 5·k.
        List<String> noises = new ArrayList<>();
        noises.add("0.1dB");
        noises.add("0.5dB");
        noises.add("1.0dB");
        noises.add("1.5dB");
        noises.add("2.0dB");
        noises.add("2.5dB");
        noises.add("3.0dB");
        noises.add("3.5dB");
        noises.add("4.0dB");
        noises.add("4.5dB");
        noises.add("5.0dB");
        noises.add("5.5dB");
        noises.add("6.0dB");
        noises.add("6.5dB");
        noises.add("7.0dB");
        noises.add("7.5dB");
        noises.add("8.0dB");
        noises.add("8.5dB");
        noises.add("9.0dB");
        noises.add("9.5dB");
        noises.add("10.0dB");
        noises.add("10.5dB");
        noises.add("11.0dB");
        noises.add("11.5dB");
        noises.add("12.0dB");
        noises.add("12.5dB");
        noises.add("13.0dB");
        noises.add("13.5dB");
        noises.add("14.0dB");
        noises.add("14.5dB");
        noises.add("15.0dB");
        noises.add("15.5dB");
        noises.add("16.0dB");
        noises.add("16.5dB");
        noises.add("17.0dB");
        noises.add("17.5dB");
        noises.add("18.0dB");
        noises.add("18.5dB");
        noises.add("19.0dB");
        noises.add("19.5dB");
        noises.add("20.0dB");
        ArrayAdapter<String> dataAdapterNoise = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, noises);
        dataAdapterNoise
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sNoise.setAdapter(dataAdapterNoise);


        Spinner sLevel = v.findViewById(R.id.spinerLevel);
        // There are 67 items, "70dB" to "136dB"; the index is the level minus 70.
        List<String> levels = new ArrayList<>();
        levels.add("70dB");
        levels.add("71dB");
        levels.add("72dB");
        levels.add("73dB");
        levels.add("74dB");
        levels.add("75dB");
        levels.add("76dB");
        levels.add("77dB");
        levels.add("78dB");
        levels.add("79dB");
        levels.add("80dB");
        levels.add("81dB");
        levels.add("82dB");
        levels.add("83dB");
        levels.add("84dB");
        levels.add("85dB");
        levels.add("86dB");
        levels.add("87dB");
        levels.add("88dB");
        levels.add("89dB");
        levels.add("90dB");
        levels.add("91dB");
        levels.add("92dB");
        levels.add("93dB");
        levels.add("94dB");
        levels.add("95dB");
        levels.add("96dB");
        levels.add("97dB");
        levels.add("98dB");
        levels.add("99dB");
        levels.add("100dB");
        levels.add("101dB");
        levels.add("102dB");
        levels.add("103dB");
        levels.add("104dB");
        levels.add("105dB");
        levels.add("106dB");
        levels.add("107dB");
        levels.add("108dB");
        levels.add("109dB");
        levels.add("110dB");
        levels.add("111dB");
        levels.add("112dB");
        levels.add("113dB");
        levels.add("114dB");
        levels.add("115dB");
        levels.add("116dB");
        levels.add("117dB");
        levels.add("118dB");
        levels.add("119dB");
        levels.add("120dB");
        levels.add("121dB");
        levels.add("122dB");
        levels.add("123dB");
        levels.add("124dB");
        levels.add("125dB");
        levels.add("126dB");
        levels.add("127dB");
        levels.add("128dB");
        levels.add("129dB");
        levels.add("130dB");
        levels.add("131dB");
        levels.add("132dB");
        levels.add("133dB");
        levels.add("134dB");
        levels.add("135dB");
        levels.add("136dB");
        ArrayAdapter<String> dataAdapterLevel = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, levels);
        dataAdapterLevel
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sLevel.setAdapter(dataAdapterLevel);


        Spinner sFilter = v.findViewById(R.id.spinerFilter);
        // Index 0 is Off and index 1 is On, matching the filter parsing below.
        List<String> datafilter = new ArrayList<>();
        datafilter.add("Off");
        datafilter.add("On");
        ArrayAdapter<String> dataAdapterFilter = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, datafilter);
        dataAdapterFilter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sFilter.setAdapter(dataAdapterFilter);

        Spinner sWindscreen = v.findViewById(R.id.spinerWindscreen);
        // Index 0 is Off and index 1 is On, matching the windscreen values "0" and "1".
        List<String> dataWindscreen = new ArrayList<>();
        dataWindscreen.add("Off");
        dataWindscreen.add("On");
        String textFilterRes = "";
        String textMethodRes = "";
        String textRecording = "";
        String textTimepStepRes = "";
        String textNoiseRes = "";
        String textLevelRes = "";
        String textLengthRec = "";

        ArrayAdapter<String> dataAdapterWindscreen = new ArrayAdapter<>(aManager.GetStartActivity(), android.R.layout.simple_spinner_item, dataWindscreen);
        dataAdapterWindscreen
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sWindscreen.setAdapter(dataAdapterWindscreen);

        // Types 973, 975 and 971 use one set of two-letter setting codes and every other type uses
        // another. The query and the parsers below both use whichever set is chosen here.
        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971) {
            textMethodRes = "VA";
            textRecording = "VB";
            textNoiseRes = "VF";
            textTimepStepRes = "VC";
            textLevelRes = "GI";
            textLengthRec = "VG";

        } else {

            textMethodRes = "CX";
            textRecording = "DC";
            textNoiseRes = "CW";
            textTimepStepRes = "DE";
            textLevelRes = "CE";
            textLengthRec = "DD";

        }

        // The text* codes above are assigned in both branches of the type test, so they are not
        // effectively final. The anonymous callbacks below can only capture these final copies,
        // and must use them instead of the originals.
        final String methodCode = textMethodRes;
        final String lengthCode = textLengthRec;
        final String noiseCode = textNoiseRes;
        final String timeStepCode = textTimepStepRes;
        final String levelCode = textLevelRes;
        final String recordingCode = textRecording;

        if (howMeasuring == null) {
            // The query lists the chosen codes, for type 973 "#S,VG,VA,VB,VF,VC,GI;". The reply is
            // handled in Loaded. Warning does nothing, so in that case the spinners keep their
            // initial selection.
            aManager.AddCommand("#S," + textLengthRec + "," +
                            textMethodRes + "," + textRecording + "," + textNoiseRes + "," + textTimepStepRes + "," + textLevelRes + ";",
                    new IStringResult() {
                        @Override
                        public void Loaded(String res) {
                            int positionMethod = res.indexOf(methodCode);
                            // indexOf returns the first occurrence, and a match at index 0 counts
                            // as absent, so each code must come after some leading text in the
                            // reply. Each field is handled on its own: a missing code leaves its
                            // spinner at its current selection.
                            if (positionMethod > 0) {
                                // The value starts three characters after the code: two letters
                                // plus one separator. The method is one character: "1" selects
                                // Decay (index 0) and "2" selects Impulse (index 1). Any other
                                // character changes nothing.
                                String method = res.substring(positionMethod + 3, positionMethod + 4);
                                if (method.compareTo("1") == 0)
                                    setSelection(sMethod, 0);
                                if (method.compareTo("2") == 0)
                                    setSelection(sMethod, 1);

                            }
                            res.indexOf(lengthCode);

                            int positionRecording = res.indexOf(recordingCode);
                            if (positionRecording > 0) {
                                // Two characters are read from the value start. A one-digit length
                                // keeps its trailing comma, so 7 seconds arrives as "7," and
                                // selects index 7, while 12 arrives as "12" and selects index 12.
                                // Index equals seconds because index 0 is Auto.
                                String recording = res.substring(positionRecording + 3, positionRecording + 5);
                                if (recording.compareTo("1,") == 0)
                                    setSelection(sRecording, 1);
                                if (recording.compareTo("2,") == 0)
                                    setSelection(sRecording, 2);
                                if (recording.compareTo("3,") == 0)
                                    setSelection(sRecording, 3);
                                if (recording.compareTo("4,") == 0)
                                    setSelection(sRecording, 4);
                                if (recording.compareTo("5,") == 0)
                                    setSelection(sRecording, 5);
                                if (recording.compareTo("6,") == 0)
                                    setSelection(sRecording, 6);
                                if (recording.compareTo("7,") == 0)
                                    setSelection(sRecording, 7);
                                if (recording.compareTo("8,") == 0)
                                    setSelection(sRecording, 8);
                                if (recording.compareTo("9,") == 0)
                                    setSelection(sRecording, 9);
                                if (recording.compareTo("10") == 0)
                                    setSelection(sRecording, 10);
                                if (recording.compareTo("11") == 0)
                                    setSelection(sRecording, 11);
                                if (recording.compareTo("12") == 0)
                                    setSelection(sRecording, 12);
                                if (recording.compareTo("13") == 0)
                                    setSelection(sRecording, 13);
                                if (recording.compareTo("14") == 0)
                                    setSelection(sRecording, 14);
                                if (recording.compareTo("15") == 0)
                                    setSelection(sRecording, 15);
                                if (recording.compareTo("16") == 0)
                                    setSelection(sRecording, 16);
                                if (recording.compareTo("17") == 0)
                                    setSelection(sRecording, 17);
                                if (recording.compareTo("18") == 0)
                                    setSelection(sRecording, 18);
                                if (recording.compareTo("19") == 0)
                                    setSelection(sRecording, 19);
                                if (recording.compareTo("20") == 0)
                                    setSelection(sRecording, 20);
                                // "0," stands for Auto. The time step spinner is then disabled and
                                // the hideTextTimeStep text is shown in its place. Any other
                                // recording value enables the spinner and hides the text.
                                if (recording.compareTo("0,") == 0) {
                                    hTextTimeStep.setVisibility(View.VISIBLE);
                                    sTimeStep.setEnabled(false);
                                } else {
                                    sTimeStep.setEnabled(true);
                                    hTextTimeStep.setVisibility(View.INVISIBLE);
                                }
                            }
                            int positionTimeStep = res.indexOf(timeStepCode);
                            if (positionTimeStep > 0) {
                                // Up to three characters are taken from the value start, then cut
                                // back past any ',' or ';'. For example "5,V" becomes "5," and
                                // then "5", "10;" becomes "10", and "100" stays whole. At least
                                // six characters must follow the start of the code, or substring
                                // throws StringIndexOutOfBoundsException.
                                String timeStep = res.substring(positionTimeStep + 3, positionTimeStep + 6);
                                if (timeStep.contains(",") || timeStep.contains(";")) {
                                    timeStep = res.substring(positionTimeStep + 3, positionTimeStep + 5);
                                }
                                if (timeStep.contains(",") || timeStep.contains(";")) {
                                    timeStep = res.substring(positionTimeStep + 3, positionTimeStep + 4);
                                }
                                // The device value is the spinner index itself: "0" is 2ms, "3" is
                                // 20ms, "5" is 50ms.
                                if (timeStep.compareTo("0") == 0)
                                    setSelection(sTimeStep, 0);
                                if (timeStep.compareTo("1") == 0)
                                    setSelection(sTimeStep, 1);
                                if (timeStep.compareTo("2") == 0)
                                    setSelection(sTimeStep, 2);
                                if (timeStep.compareTo("3") == 0)
                                    setSelection(sTimeStep, 3);
                                if (timeStep.compareTo("4") == 0)
                                    setSelection(sTimeStep, 4);
                                if (timeStep.compareTo("5") == 0)
                                    setSelection(sTimeStep, 5);

                            }

                            int positionNoiseMargin = res.indexOf(noiseCode);
                            if (positionNoiseMargin > 0) {
                                String noiseMargin = res.substring(positionNoiseMargin + 3, positionNoiseMargin + 6);
                                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                                    noiseMargin = res.substring(positionNoiseMargin + 3, positionNoiseMargin + 5);
                                }
                                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                                    noiseMargin = res.substring(positionNoiseMargin + 3, positionNoiseMargin + 4);
                                }
                                // The margin arrives in tenths of a dB. From "5" upward the index
                                // is the value divided by 5, so "35" selects index 7, "3.5dB". "1"
                                // is the one exception and selects "0.1dB" at index 0.
                                if (noiseMargin.compareTo("1") == 0)
                                    setSelection(sNoise, 0);
                                if (noiseMargin.compareTo("5") == 0)
                                    setSelection(sNoise, 1);
                                if (noiseMargin.compareTo("10") == 0)
                                    setSelection(sNoise, 2);
                                if (noiseMargin.compareTo("15") == 0)
                                    setSelection(sNoise, 3);
                                if (noiseMargin.compareTo("20") == 0)
                                    setSelection(sNoise, 4);
                                if (noiseMargin.compareTo("25") == 0)
                                    setSelection(sNoise, 5);
                                if (noiseMargin.compareTo("30") == 0)
                                    setSelection(sNoise, 6);
                                if (noiseMargin.compareTo("35") == 0)
                                    setSelection(sNoise, 7);
                                if (noiseMargin.compareTo("40") == 0)
                                    setSelection(sNoise, 8);
                                if (noiseMargin.compareTo("45") == 0)
                                    setSelection(sNoise, 9);
                                if (noiseMargin.compareTo("50") == 0)
                                    setSelection(sNoise, 10);
                                if (noiseMargin.compareTo("55") == 0)
                                    setSelection(sNoise, 11);
                                if (noiseMargin.compareTo("60") == 0)
                                    setSelection(sNoise, 12);
                                if (noiseMargin.compareTo("65") == 0)
                                    setSelection(sNoise, 13);
                                if (noiseMargin.compareTo("70") == 0)
                                    setSelection(sNoise, 14);
                                if (noiseMargin.compareTo("75") == 0)
                                    setSelection(sNoise, 15);
                                if (noiseMargin.compareTo("80") == 0)
                                    setSelection(sNoise, 16);
                                if (noiseMargin.compareTo("85") == 0)
                                    setSelection(sNoise, 17);
                                if (noiseMargin.compareTo("90") == 0)
                                    setSelection(sNoise, 18);
                                if (noiseMargin.compareTo("95") == 0)
                                    setSelection(sNoise, 19);
                                if (noiseMargin.compareTo("100") == 0)
                                    setSelection(sNoise, 20);
                                if (noiseMargin.compareTo("105") == 0)
                                    setSelection(sNoise, 21);
                                if (noiseMargin.compareTo("110") == 0)
                                    setSelection(sNoise, 22);
                                if (noiseMargin.compareTo("115") == 0)
                                    setSelection(sNoise, 23);
                                if (noiseMargin.compareTo("120") == 0)
                                    setSelection(sNoise, 24);
                                if (noiseMargin.compareTo("125") == 0)
                                    setSelection(sNoise, 25);
                                if (noiseMargin.compareTo("130") == 0)
                                    setSelection(sNoise, 26);
                                if (noiseMargin.compareTo("135") == 0)
                                    setSelection(sNoise, 27);
                                if (noiseMargin.compareTo("140") == 0)
                                    setSelection(sNoise, 28);
                                if (noiseMargin.compareTo("145") == 0)
                                    setSelection(sNoise, 29);
                                if (noiseMargin.compareTo("150") == 0)
                                    setSelection(sNoise, 30);
                                if (noiseMargin.compareTo("155") == 0)
                                    setSelection(sNoise, 31);
                                if (noiseMargin.compareTo("160") == 0)
                                    setSelection(sNoise, 32);
                                if (noiseMargin.compareTo("165") == 0)
                                    setSelection(sNoise, 33);
                                if (noiseMargin.compareTo("170") == 0)
                                    setSelection(sNoise, 34);
                                if (noiseMargin.compareTo("175") == 0)
                                    setSelection(sNoise, 35);
                                if (noiseMargin.compareTo("180") == 0)
                                    setSelection(sNoise, 36);
                                if (noiseMargin.compareTo("185") == 0)
                                    setSelection(sNoise, 37);
                                if (noiseMargin.compareTo("190") == 0)
                                    setSelection(sNoise, 38);
                                if (noiseMargin.compareTo("195") == 0)
                                    setSelection(sNoise, 39);
                                if (noiseMargin.compareTo("200") == 0)
                                    setSelection(sNoise, 40);

                            }

                            int positionLevelRes = res.indexOf(levelCode);
                            if (positionLevelRes > 0) {
                                String levelRes = res.substring(positionLevelRes + 3, positionLevelRes + 6);
                                if (levelRes.contains(",") || levelRes.contains(";")) {
                                    levelRes = res.substring(positionLevelRes + 3, positionLevelRes + 5);
                                }
                                if (levelRes.contains(",") || levelRes.contains(";")) {
                                    levelRes = res.substring(positionLevelRes + 3, positionLevelRes + 4);
                                }
                                // The level arrives in whole dB and the index is the value minus
                                // 70, so "94" selects index 24, "94dB". A value outside 70..136
                                // leaves the selection unchanged.
                                if (levelRes.compareTo("70") == 0)
                                    setSelection(sLevel, 0);
                                if (levelRes.compareTo("71") == 0)
                                    setSelection(sLevel, 1);
                                if (levelRes.compareTo("72") == 0)
                                    setSelection(sLevel, 2);
                                if (levelRes.compareTo("73") == 0)
                                    setSelection(sLevel, 3);
                                if (levelRes.compareTo("74") == 0)
                                    setSelection(sLevel, 4);
                                if (levelRes.compareTo("75") == 0)
                                    setSelection(sLevel, 5);
                                if (levelRes.compareTo("76") == 0)
                                    setSelection(sLevel, 6);
                                if (levelRes.compareTo("77") == 0)
                                    setSelection(sLevel, 7);
                                if (levelRes.compareTo("78") == 0)
                                    setSelection(sLevel, 8);
                                if (levelRes.compareTo("79") == 0)
                                    setSelection(sLevel, 9);
                                if (levelRes.compareTo("80") == 0)
                                    setSelection(sLevel, 10);
                                if (levelRes.compareTo("81") == 0)
                                    setSelection(sLevel, 11);
                                if (levelRes.compareTo("82") == 0)
                                    setSelection(sLevel, 12);
                                if (levelRes.compareTo("83") == 0)
                                    setSelection(sLevel, 13);
                                if (levelRes.compareTo("84") == 0)
                                    setSelection(sLevel, 14);
                                if (levelRes.compareTo("85") == 0)
                                    setSelection(sLevel, 15);
                                if (levelRes.compareTo("86") == 0)
                                    setSelection(sLevel, 16);
                                if (levelRes.compareTo("87") == 0)
                                    setSelection(sLevel, 17);
                                if (levelRes.compareTo("88") == 0)
                                    setSelection(sLevel, 18);
                                if (levelRes.compareTo("89") == 0)
                                    setSelection(sLevel, 19);
                                if (levelRes.compareTo("90") == 0)
                                    setSelection(sLevel, 20);
                                if (levelRes.compareTo("91") == 0)
                                    setSelection(sLevel, 21);
                                if (levelRes.compareTo("92") == 0)
                                    setSelection(sLevel, 22);
                                if (levelRes.compareTo("93") == 0)
                                    setSelection(sLevel, 23);
                                if (levelRes.compareTo("94") == 0)
                                    setSelection(sLevel, 24);
                                if (levelRes.compareTo("95") == 0)
                                    setSelection(sLevel, 25);
                                if (levelRes.compareTo("96") == 0)
                                    setSelection(sLevel, 26);
                                if (levelRes.compareTo("97") == 0)
                                    setSelection(sLevel, 27);
                                if (levelRes.compareTo("98") == 0)
                                    setSelection(sLevel, 28);
                                if (levelRes.compareTo("99") == 0)
                                    setSelection(sLevel, 29);
                                if (levelRes.compareTo("100") == 0)
                                    setSelection(sLevel, 30);
                                if (levelRes.compareTo("101") == 0)
                                    setSelection(sLevel, 31);
                                if (levelRes.compareTo("102") == 0)
                                    setSelection(sLevel, 32);
                                if (levelRes.compareTo("103") == 0)
                                    setSelection(sLevel, 33);
                                if (levelRes.compareTo("104") == 0)
                                    setSelection(sLevel, 34);
                                if (levelRes.compareTo("105") == 0)
                                    setSelection(sLevel, 35);
                                if (levelRes.compareTo("106") == 0)
                                    setSelection(sLevel, 36);
                                if (levelRes.compareTo("107") == 0)
                                    setSelection(sLevel, 37);
                                if (levelRes.compareTo("108") == 0)
                                    setSelection(sLevel, 38);
                                if (levelRes.compareTo("109") == 0)
                                    setSelection(sLevel, 39);
                                if (levelRes.compareTo("110") == 0)
                                    setSelection(sLevel, 40);
                                if (levelRes.compareTo("111") == 0)
                                    setSelection(sLevel, 41);
                                if (levelRes.compareTo("112") == 0)
                                    setSelection(sLevel, 42);
                                if (levelRes.compareTo("113") == 0)
                                    setSelection(sLevel, 43);
                                if (levelRes.compareTo("114") == 0)
                                    setSelection(sLevel, 44);
                                if (levelRes.compareTo("115") == 0)
                                    setSelection(sLevel, 45);
                                if (levelRes.compareTo("116") == 0)
                                    setSelection(sLevel, 46);
                                if (levelRes.compareTo("117") == 0)
                                    setSelection(sLevel, 47);
                                if (levelRes.compareTo("118") == 0)
                                    setSelection(sLevel, 48);
                                if (levelRes.compareTo("119") == 0)
                                    setSelection(sLevel, 49);
                                if (levelRes.compareTo("120") == 0)
                                    setSelection(sLevel, 50);
                                if (levelRes.compareTo("121") == 0)
                                    setSelection(sLevel, 51);
                                if (levelRes.compareTo("122") == 0)
                                    setSelection(sLevel, 52);
                                if (levelRes.compareTo("123") == 0)
                                    setSelection(sLevel, 53);
                                if (levelRes.compareTo("124") == 0)
                                    setSelection(sLevel, 54);
                                if (levelRes.compareTo("125") == 0)
                                    setSelection(sLevel, 55);
                                if (levelRes.compareTo("126") == 0)
                                    setSelection(sLevel, 56);
                                if (levelRes.compareTo("127") == 0)
                                    setSelection(sLevel, 57);
                                if (levelRes.compareTo("128") == 0)
                                    setSelection(sLevel, 58);
                                if (levelRes.compareTo("129") == 0)
                                    setSelection(sLevel, 59);
                                if (levelRes.compareTo("130") == 0)
                                    setSelection(sLevel, 60);
                                if (levelRes.compareTo("131") == 0)
                                    setSelection(sLevel, 61);
                                if (levelRes.compareTo("132") == 0)
                                    setSelection(sLevel, 62);
                                if (levelRes.compareTo("133") == 0)
                                    setSelection(sLevel, 63);
                                if (levelRes.compareTo("134") == 0)
                                    setSelection(sLevel, 64);
                                if (levelRes.compareTo("135") == 0)
                                    setSelection(sLevel, 65);
                                if (levelRes.compareTo("136") == 0)
                                    setSelection(sLevel, 66);

                            }

                            // This listener is registered only in the device branch and only after
                            // the reply has been applied. From then on, choosing Auto disables the
                            // time step and shows the hint, and choosing a fixed length enables it
                            // again. The match compares against Labels.Auto, the same string put
                            // into the recording list.
                            sRecording.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    if (parent.getItemAtPosition(position).toString().compareTo(Labels.Auto) == 0) {
                                        hTextTimeStep.setVisibility(View.VISIBLE);
                                        sTimeStep.setEnabled(false);
                                    } else {
                                        sTimeStep.setEnabled(true);
                                        hTextTimeStep.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }

                            });

                        }

                        @Override
                        public void Warning(String res) {

                        }
                    });
        } else {
            // A stored reply is parsed the same way as the device reply. Each spinner is disabled
            // once its value is applied, so the saved settings are shown read-only. Here "0," also
            // selects Auto at index 0.
            int positionMethod = howMeasuring.indexOf(methodCode);
            if (positionMethod > 0) {
                String method = howMeasuring.substring(positionMethod + 3, positionMethod + 4);
                if (method.compareTo("1") == 0)
                    setSelection(sMethod, 0);
                if (method.compareTo("2") == 0)
                    setSelection(sMethod, 1);

            }

            sMethod.setEnabled(false);
            int positionRecording = howMeasuring.indexOf(recordingCode);
            if (positionRecording > 0) {
                String recording = howMeasuring.substring(positionRecording + 3, positionRecording + 5);
                if (recording.compareTo("0,") == 0)
                    setSelection(sRecording, 0);
                if (recording.compareTo("1,") == 0)
                    setSelection(sRecording, 1);
                if (recording.compareTo("2,") == 0)
                    setSelection(sRecording, 2);
                if (recording.compareTo("3,") == 0)
                    setSelection(sRecording, 3);
                if (recording.compareTo("4,") == 0)
                    setSelection(sRecording, 4);
                if (recording.compareTo("5,") == 0)
                    setSelection(sRecording, 5);
                if (recording.compareTo("6,") == 0)
                    setSelection(sRecording, 6);
                if (recording.compareTo("7,") == 0)
                    setSelection(sRecording, 7);
                if (recording.compareTo("8,") == 0)
                    setSelection(sRecording, 8);
                if (recording.compareTo("9,") == 0)
                    setSelection(sRecording, 9);
                if (recording.compareTo("10") == 0)
                    setSelection(sRecording, 10);
                if (recording.compareTo("11") == 0)
                    setSelection(sRecording, 11);
                if (recording.compareTo("12") == 0)
                    setSelection(sRecording, 12);
                if (recording.compareTo("13") == 0)
                    setSelection(sRecording, 13);
                if (recording.compareTo("14") == 0)
                    setSelection(sRecording, 14);
                if (recording.compareTo("15") == 0)
                    setSelection(sRecording, 15);
                if (recording.compareTo("16") == 0)
                    setSelection(sRecording, 16);
                if (recording.compareTo("17") == 0)
                    setSelection(sRecording, 17);
                if (recording.compareTo("18") == 0)
                    setSelection(sRecording, 18);
                if (recording.compareTo("19") == 0)
                    setSelection(sRecording, 19);
                if (recording.compareTo("20") == 0)
                    setSelection(sRecording, 20);
                // Only the hint visibility depends on Auto here. The time step spinner is disabled
                // further down in every case.
                if (recording.compareTo("0,") == 0) {
                    hTextTimeStep.setVisibility(View.VISIBLE);

                } else {

                    hTextTimeStep.setVisibility(View.INVISIBLE);
                }
            }
            sRecording.setEnabled(false);

            int positionNoiseMargin = howMeasuring.indexOf(noiseCode);
            if (positionNoiseMargin > 0) {
                // The same three-to-one trimming as in the device branch applies here.
                String noiseMargin = howMeasuring.substring(positionNoiseMargin + 3, positionNoiseMargin + 6);
                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                    noiseMargin = howMeasuring.substring(positionNoiseMargin + 3, positionNoiseMargin + 5);
                }
                if (noiseMargin.contains(",") || noiseMargin.contains(";")) {
                    noiseMargin = howMeasuring.substring(positionNoiseMargin + 3, positionNoiseMargin + 4);
                }
                if (noiseMargin.compareTo("1") == 0)
                    setSelection(sNoise, 0);
                if (noiseMargin.compareTo("5") == 0)
                    setSelection(sNoise, 1);
                if (noiseMargin.compareTo("10") == 0)
                    setSelection(sNoise, 2);
                if (noiseMargin.compareTo("15") == 0)
                    setSelection(sNoise, 3);
                if (noiseMargin.compareTo("20") == 0)
                    setSelection(sNoise, 4);
                if (noiseMargin.compareTo("25") == 0)
                    setSelection(sNoise, 5);
                if (noiseMargin.compareTo("30") == 0)
                    setSelection(sNoise, 6);
                if (noiseMargin.compareTo("35") == 0)
                    setSelection(sNoise, 7);
                if (noiseMargin.compareTo("40") == 0)
                    setSelection(sNoise, 8);
                if (noiseMargin.compareTo("45") == 0)
                    setSelection(sNoise, 9);
                if (noiseMargin.compareTo("50") == 0)
                    setSelection(sNoise, 10);
                if (noiseMargin.compareTo("55") == 0)
                    setSelection(sNoise, 11);
                if (noiseMargin.compareTo("60") == 0)
                    setSelection(sNoise, 12);
                if (noiseMargin.compareTo("65") == 0)
                    setSelection(sNoise, 13);
                if (noiseMargin.compareTo("70") == 0)
                    setSelection(sNoise, 14);
                if (noiseMargin.compareTo("75") == 0)
                    setSelection(sNoise, 15);
                if (noiseMargin.compareTo("80") == 0)
                    setSelection(sNoise, 16);
                if (noiseMargin.compareTo("85") == 0)
                    setSelection(sNoise, 17);
                if (noiseMargin.compareTo("90") == 0)
                    setSelection(sNoise, 18);
                if (noiseMargin.compareTo("95") == 0)
                    setSelection(sNoise, 19);
                if (noiseMargin.compareTo("100") == 0)
                    setSelection(sNoise, 20);
                if (noiseMargin.compareTo("105") == 0)
                    setSelection(sNoise, 21);
                if (noiseMargin.compareTo("110") == 0)
                    setSelection(sNoise, 22);
                if (noiseMargin.compareTo("115") == 0)
                    setSelection(sNoise, 23);
                if (noiseMargin.compareTo("120") == 0)
                    setSelection(sNoise, 24);
                if (noiseMargin.compareTo("125") == 0)
                    setSelection(sNoise, 25);
                if (noiseMargin.compareTo("130") == 0)
                    setSelection(sNoise, 26);
                if (noiseMargin.compareTo("135") == 0)
                    setSelection(sNoise, 27);
                if (noiseMargin.compareTo("140") == 0)
                    setSelection(sNoise, 28);
                if (noiseMargin.compareTo("145") == 0)
                    setSelection(sNoise, 29);
                if (noiseMargin.compareTo("150") == 0)
                    setSelection(sNoise, 30);
                if (noiseMargin.compareTo("155") == 0)
                    setSelection(sNoise, 31);
                if (noiseMargin.compareTo("160") == 0)
                    setSelection(sNoise, 32);
                if (noiseMargin.compareTo("165") == 0)
                    setSelection(sNoise, 33);
                if (noiseMargin.compareTo("170") == 0)
                    setSelection(sNoise, 34);
                if (noiseMargin.compareTo("175") == 0)
                    setSelection(sNoise, 35);
                if (noiseMargin.compareTo("180") == 0)
                    setSelection(sNoise, 36);
                if (noiseMargin.compareTo("185") == 0)
                    setSelection(sNoise, 37);
                if (noiseMargin.compareTo("190") == 0)
                    setSelection(sNoise, 38);
                if (noiseMargin.compareTo("195") == 0)
                    setSelection(sNoise, 39);
                if (noiseMargin.compareTo("200") == 0)
                    setSelection(sNoise, 40);

            }
            sNoise.setEnabled(false);
            int positionTimeStep = howMeasuring.indexOf(timeStepCode);
            if (positionTimeStep > 0) {
                // The same trimming applies; the value again equals the spinner index.
                String timeStep = howMeasuring.substring(positionTimeStep + 3, positionTimeStep + 6);
                if (timeStep.contains(",") || timeStep.contains(";")) {
                    timeStep = howMeasuring.substring(positionTimeStep + 3, positionTimeStep + 5);
                }
                if (timeStep.contains(",") || timeStep.contains(";")) {
                    timeStep = howMeasuring.substring(positionTimeStep + 3, positionTimeStep + 4);
                }
                if (timeStep.compareTo("0") == 0)
                    setSelection(sTimeStep, 0);
                if (timeStep.compareTo("1") == 0)
                    setSelection(sTimeStep, 1);
                if (timeStep.compareTo("2") == 0)
                    setSelection(sTimeStep, 2);
                if (timeStep.compareTo("3") == 0)
                    setSelection(sTimeStep, 3);
                if (timeStep.compareTo("4") == 0)
                    setSelection(sTimeStep, 4);
                if (timeStep.compareTo("5") == 0)
                    setSelection(sTimeStep, 5);

            }
            sTimeStep.setEnabled(false);

            int positionLevelRes = howMeasuring.indexOf(levelCode);
            if (positionLevelRes > 0) {
                // The same trimming applies; the index is again the level minus 70.
                String levelRes = howMeasuring.substring(positionLevelRes + 3, positionLevelRes + 6);
                if (levelRes.contains(",") || levelRes.contains(";")) {
                    levelRes = howMeasuring.substring(positionLevelRes + 3, positionLevelRes + 5);
                }
                if (levelRes.contains(",") || levelRes.contains(";")) {
                    levelRes = howMeasuring.substring(positionLevelRes + 3, positionLevelRes + 4);
                }
                if (levelRes.compareTo("70") == 0)
                    setSelection(sLevel, 0);
                if (levelRes.compareTo("71") == 0)
                    setSelection(sLevel, 1);
                if (levelRes.compareTo("72") == 0)
                    setSelection(sLevel, 2);
                if (levelRes.compareTo("73") == 0)
                    setSelection(sLevel, 3);
                if (levelRes.compareTo("74") == 0)
                    setSelection(sLevel, 4);
                if (levelRes.compareTo("75") == 0)
                    setSelection(sLevel, 5);
                if (levelRes.compareTo("76") == 0)
                    setSelection(sLevel, 6);
                if (levelRes.compareTo("77") == 0)
                    setSelection(sLevel, 7);
                if (levelRes.compareTo("78") == 0)
                    setSelection(sLevel, 8);
                if (levelRes.compareTo("79") == 0)
                    setSelection(sLevel, 9);
                if (levelRes.compareTo("80") == 0)
                    setSelection(sLevel, 10);
                if (levelRes.compareTo("81") == 0)
                    setSelection(sLevel, 11);
                if (levelRes.compareTo("82") == 0)
                    setSelection(sLevel, 12);
                if (levelRes.compareTo("83") == 0)
                    setSelection(sLevel, 13);
                if (levelRes.compareTo("84") == 0)
                    setSelection(sLevel, 14);
                if (levelRes.compareTo("85") == 0)
                    setSelection(sLevel, 15);
                if (levelRes.compareTo("86") == 0)
                    setSelection(sLevel, 16);
                if (levelRes.compareTo("87") == 0)
                    setSelection(sLevel, 17);
                if (levelRes.compareTo("88") == 0)
                    setSelection(sLevel, 18);
                if (levelRes.compareTo("89") == 0)
                    setSelection(sLevel, 19);
                if (levelRes.compareTo("90") == 0)
                    setSelection(sLevel, 20);
                if (levelRes.compareTo("91") == 0)
                    setSelection(sLevel, 21);
                if (levelRes.compareTo("92") == 0)
                    setSelection(sLevel, 22);
                if (levelRes.compareTo("93") == 0)
                    setSelection(sLevel, 23);
                if (levelRes.compareTo("94") == 0)
                    setSelection(sLevel, 24);
                if (levelRes.compareTo("95") == 0)
                    setSelection(sLevel, 25);
                if (levelRes.compareTo("96") == 0)
                    setSelection(sLevel, 26);
                if (levelRes.compareTo("97") == 0)
                    setSelection(sLevel, 27);
                if (levelRes.compareTo("98") == 0)
                    setSelection(sLevel, 28);
                if (levelRes.compareTo("99") == 0)
                    setSelection(sLevel, 29);
                if (levelRes.compareTo("100") == 0)
                    setSelection(sLevel, 30);
                if (levelRes.compareTo("101") == 0)
                    setSelection(sLevel, 31);
                if (levelRes.compareTo("102") == 0)
                    setSelection(sLevel, 32);
                if (levelRes.compareTo("103") == 0)
                    setSelection(sLevel, 33);
                if (levelRes.compareTo("104") == 0)
                    setSelection(sLevel, 34);
                if (levelRes.compareTo("105") == 0)
                    setSelection(sLevel, 35);
                if (levelRes.compareTo("106") == 0)
                    setSelection(sLevel, 36);
                if (levelRes.compareTo("107") == 0)
                    setSelection(sLevel, 37);
                if (levelRes.compareTo("108") == 0)
                    setSelection(sLevel, 38);
                if (levelRes.compareTo("109") == 0)
                    setSelection(sLevel, 39);
                if (levelRes.compareTo("110") == 0)
                    setSelection(sLevel, 40);
                if (levelRes.compareTo("111") == 0)
                    setSelection(sLevel, 41);
                if (levelRes.compareTo("112") == 0)
                    setSelection(sLevel, 42);
                if (levelRes.compareTo("113") == 0)
                    setSelection(sLevel, 43);
                if (levelRes.compareTo("114") == 0)
                    setSelection(sLevel, 44);
                if (levelRes.compareTo("115") == 0)
                    setSelection(sLevel, 45);
                if (levelRes.compareTo("116") == 0)
                    setSelection(sLevel, 46);
                if (levelRes.compareTo("117") == 0)
                    setSelection(sLevel, 47);
                if (levelRes.compareTo("118") == 0)
                    setSelection(sLevel, 48);
                if (levelRes.compareTo("119") == 0)
                    setSelection(sLevel, 49);
                if (levelRes.compareTo("120") == 0)
                    setSelection(sLevel, 50);
                if (levelRes.compareTo("121") == 0)
                    setSelection(sLevel, 51);
                if (levelRes.compareTo("122") == 0)
                    setSelection(sLevel, 52);
                if (levelRes.compareTo("123") == 0)
                    setSelection(sLevel, 53);
                if (levelRes.compareTo("124") == 0)
                    setSelection(sLevel, 54);
                if (levelRes.compareTo("125") == 0)
                    setSelection(sLevel, 55);
                if (levelRes.compareTo("126") == 0)
                    setSelection(sLevel, 56);
                if (levelRes.compareTo("127") == 0)
                    setSelection(sLevel, 57);
                if (levelRes.compareTo("128") == 0)
                    setSelection(sLevel, 58);
                if (levelRes.compareTo("129") == 0)
                    setSelection(sLevel, 59);
                if (levelRes.compareTo("130") == 0)
                    setSelection(sLevel, 60);
                if (levelRes.compareTo("131") == 0)
                    setSelection(sLevel, 61);
                if (levelRes.compareTo("132") == 0)
                    setSelection(sLevel, 62);
                if (levelRes.compareTo("133") == 0)
                    setSelection(sLevel, 63);
                if (levelRes.compareTo("134") == 0)
                    setSelection(sLevel, 64);
                if (levelRes.compareTo("135") == 0)
                    setSelection(sLevel, 65);
                if (levelRes.compareTo("136") == 0)
                    setSelection(sLevel, 66);

            }
            sLevel.setEnabled(false);
        }

        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 975 ||
                aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971
                ) {
            textFilterRes = "FF";
        } else {
            textFilterRes = "MC";
        }
        // This check runs after the 973/975/971 test so that type 977 replaces the "MC" code
        // chosen above. Moving it earlier would let that test overwrite it.
        if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
            textFilterRes = "FC";
        }

        // The filter code is queried on its own with "#7,", for example "#7,MC;" for any type
        // other than 973, 975, 971 and 977.
        if (diffuseField == null) {
            final String filterCode = textFilterRes;
            final Spinner filterSpinner = sFilter;
            aManager.AddCommand("#7," + textFilterRes + ";",
                    new IStringResult() {
                        @Override
                        public void Loaded(String res) {

                            int position = res.indexOf(filterCode);
                            // With the code at position p, "MC" and "FC" read the character at
                            // p+2, or p+3 when p+2 is a comma. For "FF" everything moves one place
                            // on: the read is at p+3, or p+4 after a comma.
                            if (position > 0) {
                                if (filterCode.compareTo("FF") == 0)
                                    position = position + 1;
                                String value = res.substring(position + 2, position + 3);
                                if (value.compareTo(",") == 0)
                                    value = res.substring(position + 3, position + 4);
                                // "2" selects On and any other character selects Off, for type 977
                                // and for all other types alike.
                                if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                                    if (value.compareTo("2") == 0)
                                        setSelection(filterSpinner, 1);
                                    else
                                        setSelection(filterSpinner, 0);
                                } else {
                                    if (value.compareTo("2") == 0)
                                        setSelection(filterSpinner, 1);
                                    else
                                        setSelection(filterSpinner, 0);
                                }
                            }

                        }

                        @Override
                        public void Warning(String res) {

                        }
                    });
        } else {
            int position = 0;
            if (diffuseField != null)
                position = diffuseField.indexOf(textFilterRes);
            if (position > 0) {
                String value = diffuseField.substring(position + 2, position + 3);
                if (value.compareTo(",") == 0)
                    value = diffuseField.substring(position + 3, position + 4);
                // With a stored reply, type 977 shows On for "1" and the other types show On for
                // "2". Any other character shows Off.
                if (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 977) {
                    if (value.compareTo("1") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                } else {
                    if (value.compareTo("2") == 0)
                        setSelection(sFilter, 1);
                    else
                        setSelection(sFilter, 0);
                }
            }
            sFilter.setEnabled(false);
        }

        // This is final so the anonymous callback can capture it. It is the same key that is
        // searched for in a stored windscreen reply.
        final String wd = "WD";
        // Whether the windscreen is asked from the device depends on howMeasuring, not on
        // windscreen. With a stored howMeasuring and a null windscreen, no selection is made, but
        // the spinner is still disabled.
        if (howMeasuring == null) {
            final Spinner windscreenSpinner = sWindscreen;
            aManager.AddCommand("#7," + wd + ";",
                    new IStringResult() {
                        @Override
                        public void Loaded(String windscreen) {

                            int positionWbscreen = windscreen.indexOf(wd);
                            if (positionWbscreen > 0) {
                                // The layout is the same as for the filter: with "WD" at p, the
                                // digit is at p+2, or p+3 when p+2 is a comma. "0" selects Off and
                                // "1" selects On; any other character keeps the current selection.
                                String value = windscreen.substring(positionWbscreen + 2, positionWbscreen + 3);
                                if (value.compareTo(",") == 0)
                                    value = windscreen.substring(positionWbscreen + 3, positionWbscreen + 4);
                                if (value.compareTo("0") == 0)
                                    setSelection(windscreenSpinner, 0);
                                if (value.compareTo("1") == 0)
                                    setSelection(windscreenSpinner, 1);
                            }


                        }

                        @Override
                        public void Warning(String res) {

                        }
                    });
        } else {
            // Starting at 0 makes a null windscreen reply count as not found, because parsing
            // needs a position above 0.
            int positionWbscreen = 0;
            if (windscreen != null)
                positionWbscreen = windscreen.indexOf("WD");
            if (positionWbscreen > 0) {
                String value = windscreen.substring(positionWbscreen + 2, positionWbscreen + 3);
                if (value.compareTo(",") == 0)
                    value = windscreen.substring(positionWbscreen + 3, positionWbscreen + 4);
                if (value.compareTo("0") == 0)
                    setSelection(sWindscreen, 0);
                if (value.compareTo("1") == 0)
                    setSelection(sWindscreen, 1);
            }
            sWindscreen.setEnabled(false);

        }


    }
}
