/*
 * Shows a quick boost's outcome as an alert with three labelled lines, one for each set value, and
 * a single button whose null listener only dismisses it. Call the three setters before the dialog
 * is created, because onCreateDialog reads the fields at that point. Any field left unset is
 * concatenated as the word null.
 */
package com.selnera.SpeedCleanOutil.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** The result of a quick boost: processes killed, memory freed and cache cleaned. */
public class MemoryInfoDialog extends DialogFragment {

	private String processKilled, memoryCleaned, cacheCleaned;

	public void setProcessKilled(String processKilled) {
		this.processKilled = processKilled;
	}

	public void setMemoryCleaned(String memoryCleaned) {
		this.memoryCleaned = memoryCleaned;
	}

	public void setCacheCleaned(String cacheCleaned) {
		this.cacheCleaned = cacheCleaned;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage("\u0627\u0644\u0639\u0645\u0644\u064a\u0627\u062a \u0627\u0644\u0645\u0646\u0647\u0627\u0629: " + processKilled
						+ "\n\u0627\u0644\u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0645\u062d\u0631\u0631\u0629: " + memoryCleaned
						+ "\n\u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u062a\u062e\u0632\u064a\u0646 \u0627\u0644\u0645\u0624\u0642\u062a: " + cacheCleaned)
				.setPositiveButton("\u0645\u0648\u0627\u0641\u0642", null)
				.create();
	}
}
