package lantedor.ba;

import android.app.Dialog;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import java.io.InputStream;
import java.io.StringWriter;
import lantedor.ba.common.Labels;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

public class HomeActivity extends AppCompatActivity
		implements
		NavigationView.OnNavigationItemSelectedListener {

	private static AssManager aManager;

	private String activeProjGuid;

	private ViewAnimator viewAnimator;

	/**
	 * Shows the version history in a title-less dialog owned by the activity from aManager, so
	 * aManager must be set before this is called. Text from the VersionHistory.html resource comes
	 * first, then the entries built below.
	 */
	private void versionHistory() {
		final Dialog dialog = new Dialog(aManager.GetStartActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.version_history);

		WebView textView = ((WebView) dialog.findViewById(R.id.textMessage));

		ImageView buttonBack = (ImageView) dialog.findViewById(R.id.imageBack);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				return;
			}
		});

		// Fallback heading, kept only when the resource is missing or reading it throws. It is
		// built after the loop, so a failed read never leaves partial text behind.
		String vh = "<h2>BA Assistant</h2><br>";
		try {
			// Loaded through the class loader as a Java resource on the classpath, not through
			// Android assets.
			InputStream is = getClass().getClassLoader().getResourceAsStream("VersionHistory.html");
			if (is != null) {
				StringWriter writer = new StringWriter();
				byte[] buffer = new byte[1048576];
				int length = is.read(buffer);
				// Stops when read returns -1 at end of stream, and also on a 0-byte read.
				while (length > 0) {
					writer.write(new String(buffer), 0, length);
					length = is.read(buffer);
				}
				// Replaces the fallback heading entirely rather than appending to it.
				vh = writer.toString();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The entries are appended after the resource text and the method ends by closing body and
		// html, so the resource is expected to leave both open.
		vh += System.lineSeparator();
		vh += "<h2>" + Labels.AppTitle + "</h2>";
		vh += System.lineSeparator();
		vh += "<h3>" + Labels.VersionHistory + "</h3>";
		vh += System.lineSeparator();

		// Newest version first. Each block is a cite heading followed by a borderless table with
		// one top-aligned bullet row per label.
		vh += "<p><cite>&ensp;2.2.35</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_35_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_35_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		// The labels here are named h_2_2_27 while the heading reads 2.2.33, so match blocks by
		// the heading, not by the label name.
		vh += "<p><cite>&ensp;2.2.33</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_27_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.26</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		// The labels here are named h_2_2_25 while the heading reads 2.2.26.
		vh += "<td>" + Labels.h_2_2_25_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_25_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_25_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.23</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		// The labels here are named h_2_2_10 while the heading reads 2.2.23.
		vh += "<td>" + Labels.h_2_2_10_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_10_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_10_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_10_4 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.8</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_8_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_8_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_8_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += System.lineSeparator();
		vh += "<p><cite>&ensp;2.2.3</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		// The labels here are named h_2_2_1 while the heading reads 2.2.3.
		vh += "<td>" + Labels.h_2_2_1_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_1_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_1_3 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_2_1_4 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.18</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_18_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.17</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_17_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_17_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.16</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_16_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.15</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_15_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_15_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "<p><cite>&ensp;2.1.14</cite></p>";
		vh += System.lineSeparator();
		vh += "<table border=\"0\">";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_14_1 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "<tr valign=\"top\">";
		vh += System.lineSeparator();
		vh += "<td>&nbsp;&nbsp;&nbsp;&#8226;</td>";
		vh += System.lineSeparator();
		vh += "<td>" + Labels.h_2_1_14_2 + "</td>";
		vh += System.lineSeparator();
		vh += "</tr>";
		vh += System.lineSeparator();
		vh += "</table>";
		vh += System.lineSeparator();
		vh += "<br>";
		vh += System.lineSeparator();

		vh += "</body>";
		vh += System.lineSeparator();

		vh += "</html>";

		// The string is handed over as text/html decoded as UTF-8, so label text with non-ASCII
		// characters must stay UTF-8.
		textView.loadDataWithBaseURL("", vh, "text/html", "UTF-8", "");

		dialog.show();
	}

	/**
	 * Called to command the display to handle unexpected disconnection
	 * 
	 * @param message
	 * @param quiet
	 */
	public void Disconnected(String message, boolean quiet) {
		// Any exception is printed and swallowed, and the steps after the one that threw are
		// skipped.
		try {
			// The source is stopped before any UI change, so it is stopped even if the dialog or
			// icon update fails.
			aManager.StopSource(null);

			// With quiet set, only the dialog is suppressed. The source stop, connection index and
			// alert icon still happen.
			if (!quiet) {
				aManager.ShowDialog(Labels.Disconnected + " " + message, 12);
			}

			SetConnectioIndex();

			// Only the view currently shown by viewAnimator gets the alert icon. A view without
			// spaceTop or imageSystem is left unchanged.
			RelativeLayout spaceT = (RelativeLayout) viewAnimator.getCurrentView().findViewById(R.id.spaceTop);
			if (spaceT != null) {
				final ImageView imSystem = (ImageView) spaceT.findViewById(R.id.imageSystem);
				if (imSystem != null) {
					// The icon change is posted to the UI thread whatever thread calls
					// Disconnected. An exception inside the Runnable happens later and is not
					// caught by the catch below.
					aManager.GetStartActivity().runOnUiThread(new Runnable() {
						public void run() {
							imSystem.setImageResource(R.drawable.system_alert);
							Drawable alertD = imSystem.getDrawable();
							if (alertD != null) {
								// The cast assumes system_alert yields an Animatable drawable. Any
								// other drawable type throws ClassCastException on the UI thread.
								Animatable anim = (Animatable) alertD;
								// An alert already animating is not restarted by a repeated
								// disconnect.
								if ((!anim.isRunning())) {
									anim.start();
								}
							}
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called to command the display to open the System Window
	 * 
	 * @param projGUID
	 * @param type
	 * @param positionIndex
	 * @param lastSLTyp
	 */
	public void OpenSystemWindow(String projGUID, SoundLevelType type, int positionIndex, SoundLevelType lastSLTyp) {
		// Child 1 is shown before parameters are loaded and the window is filled. Unlike the other
		// Open methods, activeProjGuid is not updated here.
		viewAnimator.setDisplayedChild(1);

		loadParameters();

		// The 0 is passed in the same slot the sound level windows fill with 0 as the sub-index.
		fillSystemWindow(projGUID, type, positionIndex, 0, lastSLTyp);

		RefreshListView();
	}

	/**
	 * Called to command the display to open the Contribution window
	 * 
	 * @param projGUID
	 * @param sourcePositionIndex
	 */
	public void OpenContributionWindow(String projGUID, int sourcePositionIndex) {
		// activeProjGuid is set before the fill, so it already points at this project while
		// fillContributionWindow runs.
		viewAnimator.setDisplayedChild(11);

		this.activeProjGuid = projGUID;

		fillContributionWindow(projGUID, sourcePositionIndex);
	}

	/**
	 * Called to command the display to open the Contribution Impact Source window
	 * 
	 * @param projGUID
	 * @param positionIndex
	 */
	public void OpenContributionImpactSourceWindow(String projGUID, int positionIndex) {
		// With no stored impact-source levels at this position (sub-index 0) and a device
		// connected, the multi-connect window opens instead. Without a device, child 4 opens even
		// when it is empty. activeProjGuid changes only on the child 4 path.
		if (mBase().GetProject(projGUID).GetSoundLevelSize(SoundLevelType.ContributionImpactSource, positionIndex, 0) <= 0 && aManager.IsConnectedDevice()) {
			OpenMultiConnectSoundLevelWindow(projGUID, positionIndex, SoundLevelType.ContributionImpactSource);
		} else {
			viewAnimator.setDisplayedChild(4);

			this.activeProjGuid = projGUID;

			fillSoundLevelWindow(projGUID, positionIndex, 0, SoundLevelType.ContributionImpactSource);
		}
	}

	/**
	 * Called to command the display to open the Contribution Airborn Source window
	 * 
	 * @param projGUID
	 * @param positionIndex
	 */
	public void OpenContributionAirbornSourceWindow(String projGUID, int positionIndex) {
		// Same rule as the impact source: no stored airborne levels at this position plus a
		// connected device opens the multi-connect window, otherwise child 4 opens and
		// activeProjGuid is updated.
		if (mBase().GetProject(projGUID).GetSoundLevelSize(SoundLevelType.ContributionAirbornSource, positionIndex,
				0) <= 0 && aManager.IsConnectedDevice()) {
			OpenMultiConnectSoundLevelWindow(projGUID, positionIndex, SoundLevelType.ContributionAirbornSource);
		} else {
			viewAnimator.setDisplayedChild(4);

			this.activeProjGuid = projGUID;

			fillSoundLevelWindow(projGUID, positionIndex, 0, SoundLevelType.ContributionAirbornSource);
		}
	}

}
