package com.selnera.SpeedCleanOutil.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Sizes of the internal storage (the data directory) and of an external storage volume, in
 * bytes. "Used" is the total less what is available.
 */
public class DeviceMemoryInfo {

	/**
	 * Only the constructor sets this, so one instance must be built before getStorageDirectories
	 * is called.
	 */
	private static Context context;

	public DeviceMemoryInfo(Context context) {
		// The application context is kept, so no activity is held by the static field.
		DeviceMemoryInfo.context = context.getApplicationContext();
	}

	/**
	 * The internal figures reuse the path-taking methods with the data directory.
	 */
	public static long getTotalInternalMemorySize() {
		return getTotalExternalMemorySize(Environment.getDataDirectory());
	}

	public static long getAvailableInternalMemorySize() {
		return getAvailableExternalMemorySize(Environment.getDataDirectory());
	}

	public static long getUsedInternalMemorySize() {
		return getUsedExternalMemorySize(Environment.getDataDirectory());
	}

	public static long getTotalExternalMemorySize(File path) {
		return new StatFs(path.getPath()).getTotalBytes();
	}

	public static long getAvailableExternalMemorySize(File path) {
		return new StatFs(path.getPath()).getAvailableBytes();
	}

	public static long getUsedExternalMemorySize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// Total and available come from one StatFs, so both describe the same moment.
		return stat.getTotalBytes() - stat.getAvailableBytes();
	}

	/** The paths of the external storage volumes; an unmounted volume gives an empty entry. */
	public static String[] getStorageDirectories() {
		File[] dirs = context.getExternalFilesDirs(null);
		String[] paths = new String[dirs.length];
		// The array keeps one entry per volume in the platform's order, the primary volume first.
		for (int i = 0; i < dirs.length; i++)
			paths[i] = dirs[i] == null ? "" : dirs[i].getPath();
		return paths;
	}
}
