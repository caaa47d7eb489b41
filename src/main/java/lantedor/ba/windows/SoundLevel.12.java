package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;

import lantedor.ba.AssManager;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;

public class SoundLevel {
    private int mPositionIndex = 0;
    private int mStipaIndex = 0;
    private SoundLevelType mSLType;
    private int activeRow = 0;
    private AssManager aManager;

    public enum SoundLevelType {
        Source, Receiving, Background, ReverberationTime, ContributionAirbornSource, ContributionAirbornReceiving, ContributionImpactSource, Stipa, Distortion, Calibration, MultiConnenct;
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
     * Removes the selected row from the project first, then reopens the window for the current
     * type so it shows the updated results. Calibration and MultiConnenct have no branch, so for
     * them the row is removed and no window is reopened.
     */
    private void _delete(final Project p) {
        p.DeleteSoundLevelResult(mSLType, mPositionIndex, activeRow, mStipaIndex);
        if (mSLType == SoundLevelType.Source) {
            aManager.GetStartActivity().OpenSourceSoundLevelWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.Receiving) {
            aManager.GetStartActivity().OpenReceivingSoundLevelWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.Background) {
            aManager.GetStartActivity().OpenBackgroundSoundLevelWindow(p.GetGuid());
        } else if (mSLType == SoundLevelType.ReverberationTime) {
            aManager.GetStartActivity().OpenRT60Window(p.GetGuid());
        } else if (mSLType == SoundLevelType.ContributionImpactSource) {
            aManager.GetStartActivity().OpenContributionImpactSourceWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.ContributionAirbornSource) {
            aManager.GetStartActivity().OpenContributionAirbornSourceWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.ContributionAirbornReceiving) {
            aManager.GetStartActivity().OpenContributionAirbornReceivingWindow(p.GetGuid(), mPositionIndex);
        } else if (mSLType == SoundLevelType.Stipa) {
            // For Stipa the instrument is also told to drop the row at this position and row, and
            // the STIPA window reopens only once the reply arrives.
            aManager.StartWaiting();
            aManager.AddCommand("#2,STI,DM," + this.mPositionIndex + "," + this.activeRow + ";", new IStringResult() {
                @Override
                public void Loaded(String data) {
                    // The reply callback may run off the UI thread, and opening a window must
                    // happen on it.
                    aManager.GetStartActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            aManager.StopWaiting();
                            aManager.GetStartActivity().OpenSTIPAWindow(p.GetGuid(), mPositionIndex, mStipaIndex);
                        }
                    });
                }

                @Override
                public void Warning(String message) {
                }
            }, 5000);
        } else if (mSLType == SoundLevelType.Distortion) {
            aManager.GetStartActivity().OpenDistortionWindow(p.GetGuid(), mPositionIndex);
        }
    }

    /**
     * A negative activeRow means no row is selected, so nothing is asked or deleted.
     */
    private void delete(final Project p) {
        if (this.activeRow >= 0) {
            // The row is shown 1-based, so activeRow 0 appears as record 1.
            new AlertDialog.Builder(aManager.GetStartActivity()).setMessage(Labels.AreYouSureYouWantToDeleteRecord + " " + (this.activeRow + 1)).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _delete(p);
                }
            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    private void record(final Project p) {
        // Asks for confirmation only when the checkConfirmOnStart parameter is set; otherwise the
        // measurement starts at once.
        if (aManager.GetStartActivity().myParameters.checkConfirmOnStart) {
            new AlertDialog.Builder(aManager.GetStartActivity()).setMessage(Labels.AreYouSureYouWantToStartMeasurement).setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    record_(p);
                }
            }).setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        } else {
            record_(p);
        }
    }

}
