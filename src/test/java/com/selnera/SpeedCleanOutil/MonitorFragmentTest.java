/*
 * Runs the app under Robolectric through its launcher activity and checks each section of the
 * monitor screen (CPU, RAM, battery, internal and external storage), the quick-boost flow, the
 * system-clean screen and MonitorFragment.formatMemSize. Each test first feeds the shadow services
 * (ActivityManager memory info, StatFs block counts, a sticky battery broadcast, shared
 * preferences). It then calls start() and reads view texts and pie slice values by id. Refreshes
 * are triggered by advancing the paused main looper. The boost's background work is awaited
 * through AsyncTask's serial executor.
 */
package com.selnera.SpeedCleanOutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.selnera.SpeedCleanOutil.fragment.MonitorFragment;
import com.selnera.androidassistant.SystemCleanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MonitorFragmentTest {

	/**
	 * 2^30 bytes, the 1024-based unit that formatMemSize uses; 3 * GB shows in its gigabyte form.
	 */
	private static final long GB = 1L << 30;

	private final Context app = RuntimeEnvironment.getApplication();
	private FragmentActivity activity;
	private View screen;

	/** Launches the launcher activity that the manifest names, as a phone's launcher would. */
	private void start() throws Exception {
		// Going through the package manager also checks the manifest's launcher entry; if the
		// manifest declares none, launch is null and this line throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, resume and visible. The idle that follows runs work queued
		// on the paused main looper, such as the asynchronous fragment commit, before the screen
		// is looked up.
		activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private float[] slices(int graphId) {
		PieGraph graph = (PieGraph) screen.findViewById(graphId);
		float[] values = new float[graph.getSlices().size()];
		for (int i = 0; i < values.length; i++)
			values[i] = graph.getSlices().get(i).getValue();
		return values;
	}

	/**
	 * Replaces the shadow MemoryInfo and sets only availMem. The RAM test therefore takes the
	 * expected total from this machine's /proc/meminfo.
	 */
	private void setAvailableMemory(long bytes) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = bytes;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
	}

	/**
	 * Walks the tree depth first and prints each visible TextView's text; a hidden group skips its
	 * whole subtree. It asserts nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	/** Robolectric's device reports no memory or storage: give it this machine's own figures. */
	private void useThisMachine() throws IOException {
		// MemAvailable is given in kB, hence the × 1024: "MemAvailable: 8000000 kB" becomes
		// 8192000000 bytes. If no line matches, the memory info stays unset.
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
			if (line.startsWith("MemAvailable:"))
				setAvailableMemory(Long.parseLong(line.split("\\s+")[1]) * 1024);
		File disk = new File("/");
		int block = ShadowStatFs.BLOCK_SIZE;
		// registerStats takes block counts in the order total, free, available, so byte figures
		// are divided by ShadowStatFs.BLOCK_SIZE. The root disk's usable space stands as the
		// available count for both the data directory and the first external volume.
		for (File path : new File[] { Environment.getDataDirectory(), app.getExternalFilesDirs(null)[0] })
			ShadowStatFs.registerStats(path, (int) (disk.getTotalSpace() / block),
					(int) (disk.getFreeSpace() / block), (int) (disk.getUsableSpace() / block));
	}

	@Test
	public void start_showsMonitorScreen() throws Exception {
		// Only this test feeds real figures so that print shows a realistic screen; its assertions
		// hold without them too.
		useThisMachine();
		start();

		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content) instanceof MonitorFragment);
		assertTrue(screen.isShown());
		print(screen);
	}

	@Test
	public void cpu_showsSharesAndRefreshesEveryTwoSeconds() throws Exception {
		start();

		// Each CPU text must end in a number with exactly one decimal and a percent sign.
		assertTrue(text(R.id.txtSystem).matches("\u0627\u0644\u062c\u0647\u0627\u0632: \\d+\\.\\d%"));
		assertTrue(text(R.id.txtUser).matches("\u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645: \\d+\\.\\d%"));
		assertTrue(text(R.id.txtIdle).matches("\u0641\u0627\u0631\u063a: \\d+\\.\\d%"));
		float[] shares = slices(R.id.graph);
		assertEquals(3, shares.length);
		// A positive sum shows that the first update already produced shares, which are counted
		// since boot.
		assertTrue(shares[0] + shares[1] + shares[2] > 0);

		PieSlice before = ((PieGraph) screen.findViewById(R.id.graph)).getSlices().get(0);
		// Advancing 2 s must run the refresh, which puts new PieSlice objects in place.
		// assertNotSame compares identity, so it passes even if the shares come out equal.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotSame(before, ((PieGraph) screen.findViewById(R.id.graph)).getSlices().get(0));
	}

	@Test
	public void ram_showsUsedAvailableTotalAndRefreshesEveryFiveSeconds() throws Exception {
		// The first line of /proc/meminfo is MemTotal in kB, converted here to bytes.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
		long total = Long.parseLong(memTotal) * 1024;
		setAvailableMemory(GB);
		start();

		assertEquals("\u0645\u062a\u0627\u062d\u0629: " + MonitorFragment.formatMemSize(GB, 0), text(R.id.txtFree));
		assertEquals("\u0645\u062c\u0645\u0648\u0639: " + MonitorFragment.formatMemSize(total, 0), text(R.id.txtTotal));
		assertEquals("\u0645\u0633\u062a\u0639\u0645\u0644\u0629: " + MonitorFragment.formatMemSize(total - GB, 0),
				text(R.id.txtUsed));
		// The first slice is used memory, total − available. The tolerance of total × 1e-6 absorbs
		// float rounding: for an 8 GB total, the error is at most a few hundred bytes against a
		// tolerance near 8.6 kB.
		assertEquals(total - GB, slices(R.id.ramGraph)[0], total * 1e-6);

		setAvailableMemory(GB / 2);
		// Halving availMem and then advancing 5 s must show the new value, which proves the RAM
		// section rereads on its five-second cycle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("\u0645\u062a\u0627\u062d\u0629: " + MonitorFragment.formatMemSize(GB / 2, 0), text(R.id.txtFree));
	}

	@Test
	public void battery_showsLevelTemperatureAndVoltage() throws Exception {
		// Sent before start so that registering for ACTION_BATTERY_CHANGED returns it at once. A
		// temperature of 315 tenths must show as 31.5 °C, and the slices must be 57 and 100 − 57 =
		// 43.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra("temperature", 315)
				.putExtra("voltage", 4012));
		start();

		assertEquals("\u0627\u0644\u0645\u0633\u062a\u0648\u0649: 57%", text(R.id.txtLevel));
		assertEquals("\u0627\u0644\u062d\u0631\u0627\u0631\u0629: 31.5 \u00B0C", text(R.id.txtTemp));
		assertEquals("\u0627\u0644\u062c\u0647\u062f: 4012 mV", text(R.id.txtVoltage));
		assertEquals(57f, slices(R.id.batteryGraph)[0], 0);
		assertEquals(43f, slices(R.id.batteryGraph)[1], 0);
	}

	/** Checks the total / available / used texts of a storage section against StatFs blocks. */
	private void assertStorage(int totalId, int availableId, int usedId, int blocks, int available) {
		// Expected sizes use the platform's Formatter.formatFileSize, not formatMemSize. Used is
		// blocks minus available, not minus free. Because block is a long, the products are
		// computed without int overflow.
		long block = ShadowStatFs.BLOCK_SIZE;
		assertEquals("\u0645\u062c\u0645\u0648\u0639: " + Formatter.formatFileSize(app, blocks * block),
				text(totalId));
		assertEquals("\u0645\u062a\u0627\u062d\u0629: " + Formatter.formatFileSize(app, available * block),
				text(availableId));
		assertEquals("\u0645\u0633\u062a\u0639\u0645\u0644\u0629: "
				+ Formatter.formatFileSize(app, (blocks - available) * block), text(usedId));
	}

	@Test
	public void internalStorage_showsTotalAvailableAndUsed() throws Exception {
		// 1000 total, 400 free and 300 available blocks. The screen must use the available count,
		// so used is 1000 − 300 = 700 blocks, which the slice check confirms.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
		start();

		assertStorage(R.id.txtROMTotal, R.id.txtROMFree, R.id.txtROMUsed, 1000, 300);
		assertEquals(700f * ShadowStatFs.BLOCK_SIZE, slices(R.id.romGraph)[0], 0);
	}

	@Test
	public void externalStorage_showsSdSectionForAVolume() throws Exception {
		// Giving the first external files directory a size makes the SD section visible. Used is
		// 2000 − 800 = 1200 blocks.
		ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], 2000, 900, 800);
		start();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSD).getVisibility());
		assertStorage(R.id.txtSDTotal, R.id.txtSDFree, R.id.txtSDUsed, 2000, 800);
	}

	@Test
	public void quickBoost_showsProgressThenResultThenToastWithinTenMinutes() throws Exception {
		setAvailableMemory(GB);
		start();

		shadowOf(activity).clickMenuItem(R.id.action_quickboost);
		// Lets the click's posted work run so that the progress dialog is showing.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Please wait...", shadowOf(progress).getMessage().toString());

		// Available memory rises during the wait, so freed memory is after minus before: 1.5 GB −
		// 1 GB = 0.5 GB, which the result text must contain.
		setAvailableMemory(GB + GB / 2);
		waitForBoost();
		assertFalse(progress.isShowing());
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(result.isShowing());
		String message = shadowOf(result).getMessage().toString();
		assertTrue(message, message.contains("\u0627\u0644\u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0645\u062d\u0631\u0631\u0629: "
				+ MonitorFragment.formatMemSize(GB / 2, 0)));

		// A second tap within ten minutes must show the low-need toast instead of a dialog, so the
		// latest dialog is still the result.
		shadowOf(activity).clickMenuItem(R.id.action_quickboost);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0630\u0627\u0643\u0631\u0629 \u062c\u064a\u062f"));
		assertEquals(result, ShadowDialog.getLatestDialog());
	}

	@Test
	public void quickBoost_runsAgainOnceTenMinutesHavePassed() throws Exception {
		// date_last is set 11 minutes in the past, beyond the ten-minute limit. The boost must
		// therefore run, showing a progress dialog and no toast.
		app.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit()
				.putLong("date_last", System.currentTimeMillis() - 11 * 60 * 1000).commit();
		start();

		shadowOf(activity).clickMenuItem(R.id.action_quickboost);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(null, ShadowToast.getLatestToast());
		// Waits for the task so that its result is delivered while this test is still running.
		waitForBoost();
	}

	@Test
	public void quickBoost_survivesRotationAndShowsResultAfterLeavingDuringTheWait() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.action_quickboost);
		// Recreating the activity mid-wait only needs the boost to finish without throwing.
		main.recreate();
		waitForBoost();

		// Clearing date_last lets the second tap through the ten-minute rule.
		app.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(main.get()).clickMenuItem(R.id.action_quickboost);
		// The activity is saved and stopped before the task finishes, yet after it restarts the
		// result alert must be showing.
		main.pause().saveInstanceState(new Bundle()).stop();
		waitForBoost();
		main.restart().start().resume();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The boost's task waits 1.5 s for real, then posts its result to the main thread. */
	private static void waitForBoost() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// the boost's earlier-queued background work. The idle then delivers the result it posted.
		// If the 10 s wait times out, its result is ignored and the test carries on.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void systemClean_opensSystemCleanThatRemovesCachedFiles() throws Exception {
		start();
		// Files totalling 3000 + 1000 + 500 = 4500 bytes are spread over a subdirectory of the
		// internal cache, the internal cache itself and the external cache.
		File sub = new File(activity.getCacheDir(), "images");
		sub.mkdirs();
		write(new File(sub, "a"), 3000);
		write(new File(activity.getCacheDir(), "b"), 1000);
		write(new File(activity.getExternalCacheDir(), "c"), 500);

		shadowOf(activity).clickMenuItem(R.id.action_systemclean);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SystemCleanActivity.class.getName(), next.getComponent().getClassName());
		// Building from the started intent runs SystemCleanActivity's onCreate, which does all the
		// deleting.
		Activity clean = Robolectric.buildActivity(SystemCleanActivity.class, next).setup().get();

		// Both caches must be empty, the images subdirectory included, while the cache directories
		// themselves remain.
		assertEquals(0, activity.getCacheDir().list().length);
		assertEquals(0, activity.getExternalCacheDir().list().length);
		// The TextView is the content frame's only child because setContentView was given it
		// alone.
		TextView shown = (TextView) ((ViewGroup) clean.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("\u062a\u0645 \u062a\u0646\u0638\u064a\u0641: " + MonitorFragment.formatMemSize(4500, 0),
				shown.getText().toString());
	}

	/**
	 * Writes a zero-filled file of exactly the given length; a missing parent directory makes the
	 * stream throw.
	 */
	private static void write(File file, int bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
	}

	@Test
	public void formatMemSize_usesBytesKilobytesMegabytesAndGigabytes() {
		// 1023 stays in bytes. 1536 is 1.5 × 1024 and shows one decimal with no space before its
		// unit. 1572864 is 1.5 × 2^20 and rounds to 2 with no decimals. The gigabyte case shows
		// two decimals even when 0 are asked for, and it ends with a space.
		assertEquals("1023 B", MonitorFragment.formatMemSize(1023, 0));
		assertEquals("1.5\u0643\u064a\u0644\u0648\u0628\u0627\u064a\u062a", MonitorFragment.formatMemSize(1536, 1));
		assertEquals("2 \u0645\u064a\u063a\u0627", MonitorFragment.formatMemSize(1572864, 0));
		assertEquals("3.00 \u062c\u064a\u062c\u0627 ", MonitorFragment.formatMemSize(3 * GB, 0));
	}
}
