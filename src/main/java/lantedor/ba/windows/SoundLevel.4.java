package lantedor.ba.windows;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import java.util.HashMap;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;

public class SoundLevel {


    private ViewAnimator viewAnimator;
    private AssManager aManager;

    private BarChartView mBarView;
    private SoundLevelType mSLType;
    private SoundLevelType mLastSLType;

    private int mPositionIndex = 0;
    private int mStipaIndex = 0;

    private boolean SynchroniceStipaProjectIsRun = false;

    private HashMap<String, String> pointLabels;


    /**
     * Rebuilds this device's STIPA point list from the instrument's replies, keeping user labels
     * for points whose device names return unchanged.
     */
    private void _synchronizeStipaProject(final Project project, final int dlmDeviceIndex) {
        // The waiting text shows the device index 1-based, so index 0 reads "S1".
        aManager.StartWaiting(Labels.StartSynchronizeStipaProject + " " + project.GetTaskName() + ": S" + (dlmDeviceIndex + 1), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // On cancel: wait a moment, then go back to the task window and save the project
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(1000L);
                            // The window change and save touch the UI, so they are posted to the
                            // UI thread after the one-second pause.
                            aManager.GetStartActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    aManager.GetStartActivity().OpenProjTaskWindow(project.GetGuid());
                                    aManager.SaveData(project);
                                    SynchroniceStipaProjectIsRun = false;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        // The device-name to user-name map must be taken before the points are closed below, or
        // the user labels would be lost.
        pointLabels = new HashMap<>();
        for (int u = 0; u < project.GetStipaPointsNumber(dlmDeviceIndex); u++) {
            pointLabels.put(project.GetStipaPointNameForDevice(u, dlmDeviceIndex), project.GetStipaPointNameForUser(u, dlmDeviceIndex));
        }

        // Always closes index 0 and re-reads the count, so the loop ends only when the list is
        // empty.
        while (project.GetStipaPointsNumber(dlmDeviceIndex) > 0)
            project.ClouseStipaPositionNumber(0, dlmDeviceIndex);

        aManager.AddCommand("#2,STI,PC;", new IStringResult() {
            @Override
            public void Loaded(final String Result) {
                // Only a reply with exactly one ",PC," is used; any other reply leaves the point
                // list empty.
                String[] splitetResult = Result.split(",PC,");
                String[] splitetResultData;
                int pointsNumber;

                if (splitetResult.length == 2) {
                    // The last character is dropped before splitting, so "2,A,B;" after ",PC,"
                    // gives ["2","A","B"]: a count of 2, then one name per point.
                    splitetResultData = splitetResult[1].substring(0, splitetResult[1].length() - 1).split(",");
                    // A non-numeric count throws NumberFormatException out of this callback.
                    final int pointsNumber1 = Integer.valueOf(splitetResultData[0]);
                    pointsNumber = pointsNumber1;

                    for (int i = 0; i < pointsNumber; i++) {
                        project.AddStiProjPoint(dlmDeviceIndex);
                        // A final copy of the index is needed because the callbacks below run
                        // later and capture it.
                        final int pointNumber = i;
                        project.SetStipaPointNameForDevice(splitetResultData[i + 1], i, dlmDeviceIndex);
                        // HashMap.get returns null for a device name that was not in the old list.
                        if (i < pointLabels.size())
                            project.SetStipaPointNameForUser(pointLabels.get(splitetResultData[i + 1]), i, dlmDeviceIndex);
                        project.Done(aManager, SoundLevelType.Stipa, i, dlmDeviceIndex, true);

                        aManager.AddCommand("#2,STI,MC," + pointNumber + ";", new IStringResult() {
                            @Override
                            public void Loaded(final String Result) {
                                // The split key includes the point number, so only a reply for
                                // this point yields two parts.
                                String[] splitetResult = Result.split(",MC," + pointNumber + ",");
                                int measNumber;

                                if (splitetResult.length == 2) {
                                    measNumber = Integer.valueOf(splitetResult[1].substring(0, splitetResult[1].length() - 1));
                                    for (int i = 0; i < measNumber; i++) {
                                        synchronizeStipaMeas(project, pointNumber, i, pointsNumber, measNumber, dlmDeviceIndex);
                                    }

                                    // With no measurements nothing else follows for this point, so
                                    // the waiting dialog closes when the "#1,S?;" reply arrives.
                                    if (measNumber == 0) {
                                        aManager.AddCommand("#1,S?;", new IStringResult() {
                                            @Override
                                            public void Loaded(String Result) {
                                                aManager.StopWaiting();
                                            }

                                            @Override
                                            public void Warning(String Reason) {

                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void Warning(String Reason) {
                                aManager.ShowMessage(Reason);
                            }
                        });

                        aManager.AddCommand("#2,STI,AP," + pointNumber + ";", new IStringResult() {
                            @Override
                            public void Loaded(String Answer) {
                                String[] resultSplit = Answer.split(",AP," + pointNumber + ",");
                                int apState;
                                if (resultSplit.length == 2) {
                                    apState = Integer.valueOf(resultSplit[1].substring(0, resultSplit[1].length() - 1));
                                    // Only a state of 1 marks the point disabled; any other number
                                    // enables it.
                                    project.SetDisableStipaPositionNumber(dlmDeviceIndex, pointNumber, (apState == 1));
                                }
                            }

                            @Override
                            public void Warning(String Reason) {
                                aManager.ShowMessage(Reason);
                            }
                        });
                    }
                }

            }

            @Override
            public void Warning(String Reason) {
                aManager.ShowMessage(Reason);
            }
        });
    }

    public enum SoundLevelType {
        Source,
        Receiving,
        Background,
        ReverberationTime,
        ContributionAirbornSource,
        ContributionAirbornReceiving,
        ContributionImpactSource,
        Stipa,
        Distortion,
        Calibration,
        MultiConnenct;

        /**
         * No constant passes an index, so GetIndex returns 0 for every value.
         */
        private int index = 0;


        SoundLevelType() {

        }

        SoundLevelType(int index) {
            this.index = index;
        }

        public int GetIndex() {
            return index;
        }
    }

    /**
     * A negative range number shows the average; zero or more picks one measurement, shown 1-based
     * against the count, for example index 2 of 5 as "3/5".
     */
    private void fillMultiChart(Project mProject, int mReceivedRangeNum) {
        SoundLevelResult mSLRunning = null;
        SoundLevelResult mSLRefference = null;
        String[] mSLStatus;
        TextView mRecivedNumber = (TextView) viewAnimator.getCurrentView().findViewById(R.id.measIndex);
        final int zero = mReceivedRangeNum;
        final ImageView delete = (ImageView) viewAnimator.getCurrentView().findViewById(R.id.imageDelete);
        aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bin icon is posted to the UI thread and differs between the average view and
                // a single measurement.
                if (zero < 0)
                    delete.setImageResource(R.drawable.ico_bin_b);
                else
                    delete.setImageResource(R.drawable.ico_bin);
            }
        });


        // Both series are filled only when multi-connected. Source and Receiving pair with each
        // other, and every other last type uses the airborne contribution pair.
        if (mSLType == SoundLevelType.MultiConnenct) {
            if (aManager.IsMulticonnected()) {
                if (mLastSLType == SoundLevelType.Source || mLastSLType == SoundLevelType.Receiving) {
                    if (mReceivedRangeNum < 0) {
                        mSLRunning = mProject.GetSoundLevelAVG(SoundLevelType.Source, mPositionIndex, mStipaIndex);
                        mSLRefference = mProject.GetSoundLevelAVG(SoundLevelType.Receiving, mPositionIndex, mStipaIndex);
                        if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                            mRecivedNumber.setText("0/0");
                        else
                            mRecivedNumber.setText(Labels.AVG);
                    } else {
                        mSLRunning = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.Source);
                        mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.Receiving);
                        mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
                    }
                } else {
                    if (mReceivedRangeNum < 0) {
                        mSLRunning = mProject.GetSoundLevelAVG(SoundLevelType.ContributionAirbornSource, mPositionIndex, mStipaIndex);
                        mSLRefference = mProject.GetSoundLevelAVG(SoundLevelType.ContributionAirbornReceiving, mPositionIndex, mStipaIndex);
                        if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                            mRecivedNumber.setText("0/0");
                        else
                            mRecivedNumber.setText(Labels.AVG);
                    } else {
                        mSLRunning = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.ContributionAirbornSource);
                        mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, SoundLevelType.ContributionAirbornReceiving);
                        mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
                    }
                }
            } else {
                if (mReceivedRangeNum < 0) {
                    // An empty result leaves the running series blank, so only the reference bars
                    // carry data.
                    mSLRunning = new SoundLevelResult();
                    mSLRefference = mProject.GetSoundLevelAVG(mLastSLType, mPositionIndex, mStipaIndex);
                    // An empty measurement list shows "0/0" instead of the average label.
                    if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                        mRecivedNumber.setText("0/0");
                    else
                        mRecivedNumber.setText(Labels.AVG);
                } else {
                    mSLRunning = new SoundLevelResult();
                    mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, mLastSLType);
                    mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
                }
            }
        } else {
            if (mReceivedRangeNum < 0) {
                mSLRunning = new SoundLevelResult();
                mSLRefference = mProject.GetSoundLevelAVG(mLastSLType, mPositionIndex, mStipaIndex);
                if (mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex) == 0)
                    mRecivedNumber.setText("0/0");
                else
                    mRecivedNumber.setText(Labels.AVG);
            } else {
                mSLRunning = new SoundLevelResult();
                mSLRefference = mProject.GetSoundLevel(mReceivedRangeNum, mPositionIndex, mStipaIndex, mLastSLType);
                mRecivedNumber.setText("" + (mReceivedRangeNum + 1) + "/" + mProject.GetSoundLevelSize(mLastSLType, mPositionIndex, mStipaIndex));
            }
        }

        DoubleArray mSLRunningW = new DoubleArray();
        DoubleArray mSLRefferenceW = new DoubleArray();
        // The chart always takes exactly 21 values and statuses from each result.
        mSLStatus = new String[21];
        mSLRunningW.Size = 21;
        mSLRefferenceW.Size = 21;
        for (int i = 0; i < 21; i++) {
            mSLRunningW.Array[i] = mSLRunning.GetVal(i);
            mSLRefferenceW.Array[i] = mSLRefference.GetVal(i);
            mSLStatus[i] = mSLRefference.GetStatus(i).toString();
        }

        mProject.CheckTableSize(mSLRunningW);
        mProject.CheckTableSize(mSLRefferenceW);

        // The running series goes in as the chart's reference data, while the reference result is
        // drawn as the main bars with their statuses.
        mBarView.SetReferensData(mSLRunningW);
        mBarView.SetData(mSLRefferenceW, mSLStatus);
    }

    /**
     * The warning shows only for these four labels, only when either unit number contains "U973",
     * and only if SV973Warning() returns true.
     */
    private void checkDeviceKlass(String val) {

        if (val.compareTo(Labels.STL) == 0 || val.compareTo(Labels.FacadeL) == 0 || val.compareTo(Labels.ImpactL) == 0 || val.compareTo(Labels.ImpRubL) == 0)
            if (aManager.GetCurentUnit1Number().contains("U973") || aManager.GetCurentUnit2Number().contains("U973"))
                if (aManager.SV973Warning())
                    aManager.ShowDialog(Labels.SV973Warning, 15);
    }

}
