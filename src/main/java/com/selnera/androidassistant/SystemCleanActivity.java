package com.selnera.androidassistant;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selnera.SpeedCleanOutil.fragment.MonitorFragment;

import java.io.File;

/** Deletes the app's cached files and shows how much it removed. */
public class SystemCleanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either cache directory may be null, for example with no external storage; clean then
		// returns 0.
		long removed = clean(getCacheDir()) + clean(getExternalCacheDir());

		TextView text = new TextView(this);
		text.setText("\u062a\u0645 \u062a\u0646\u0638\u064a\u0641: " + MonitorFragment.formatMemSize(removed, 0));
		setContentView(text);
	}

	/** Deletes what the directory holds, keeping the directory; returns the bytes of the files deleted. */
	private long clean(File dir) {
		long removed = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return 0;
		for (File file : files) {
			if (file.isDirectory()) {
				removed += clean(file);
				// A directory is deleted only after its contents, as a non-empty one cannot be
				// removed; its own size is not counted.
				file.delete();
			} else {
				// The size is read first because a deleted file reports a length of 0.
				long size = file.length();
				// A file that fails to delete is not counted.
				if (file.delete())
					removed += size;
			}
		}
		return removed;
	}
}
