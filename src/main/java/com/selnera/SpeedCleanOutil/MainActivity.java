/*
 * Shows the monitor screen by adding a MonitorFragment to the content view, but only on a fresh
 * start, because a recreated activity's fragment manager restores the fragment it already had.
 */
package com.selnera.SpeedCleanOutil;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selnera.SpeedCleanOutil.fragment.MonitorFragment;

/** The launcher activity: it shows the monitor screen. */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new MonitorFragment()).commit();
		}
	}
}
