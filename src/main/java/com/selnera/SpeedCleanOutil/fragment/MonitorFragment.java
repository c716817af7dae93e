/*
 * Shows a live dashboard of CPU split, RAM, battery, internal storage and external storage as
 * animated pie graphs with text labels, and offers a memory boost from the options menu.
 * onCreateView binds the views and registers the battery receiver, which onDestroy unregisters.
 * onResume starts two Handler loops, CPU every 2 s and RAM every 5 s, and onPause removes them.
 * RAM figures compare ActivityManager's available memory with a total read once from /proc/meminfo
 * in onActivityCreated. A boost runs MemBoost, which fills shared fields, and then DialogTask
 * waits, measures available memory again and shows a MemoryInfoDialog summary.
 */
package com.selnera.SpeedCleanOutil.fragment;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnera.SpeedCleanOutil.R;
import com.selnera.SpeedCleanOutil.cpuhelpher.CPUInfo;
import com.selnera.SpeedCleanOutil.dialog.MemoryInfoDialog;
import com.selnera.SpeedCleanOutil.utility.DeviceMemoryInfo;
import com.selnera.androidassistant.SystemCleanActivity;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MonitorFragment extends Fragment {

	
	/**
	 * CPU labels, written by UpdateCPUText with negative percentages shown as zero.
	 */
	private TextView txtUser, txtSystem, txtIdle;
	private TextView txtUsed, txtFree, txtTotal;
	private PieGraph graph;
	private CPUInfo cpuInfo;
	private DecimalFormat nf;
	private PieGraph ramGraph;
	/**
	 * Both handlers are created in onCreateView on the thread that runs it, so posted runnables
	 * update views on that same thread.
	 */
	private Handler cpuhandler = null;
	private Handler ramhandler = null;
	/**
	 * Total RAM in bytes, read once in onActivityCreated and 0 if /proc/meminfo could not be read.
	 */
	private long totalMemory;
	// for battery
	private PieGraph batteryGraph;
	private TextView txtVoltage, txtTemp, txtLevel;
	
	/**
	 * Last battery level from the receiver; the battery graph treats it as a percentage out of
	 * 100.
	 */
	private int batteryPCT;

	// for rom/sd
	private PieGraph romGraph, sdGraph;
	private TextView txtROMFree, txtROMTotal, txtROMUsed;
	private TextView txtSDFree, txtSDTotal, txtSDUsed;
	private LinearLayout layoutSD;

	/**
	 * Wait dialog created in DialogTask.onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog dialog;
	/**
	 * Available RAM in bytes measured by MemBoost before it kills processes; DialogTask compares
	 * its later reading with this value.
	 */
	private long beforeMemory;
	private long aftermemory;
	/**
	 * Result fields of a boost: processesKilled and cacheFreed are set in MemBoost, and ramFreed
	 * only in DialogTask.onPostExecute.
	 */
	private int ramFreed;
	private int cacheFreed;
	private int processesKilled;
	/**
	 * Process names chosen for killing, appended on every boost and never cleared here.
	 */
	private ArrayList<String> pList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu is called and the boost and clean actions appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		Intent intent;
		
		switch (item.getItemId()) {

		case R.id.action_quickboost:

			// ramFreed is only recomputed later in DialogTask.onPostExecute, so the value logged
			// here is from an earlier boost, or 0 if there was none.
			if (MemBoost()) {
				Log.i("Total Process Killed: ", String.valueOf(processesKilled));
				Log.i("Total Cache: ", formatMemSize(cacheFreed, 0));
				Log.i("Total RAM FREE: ", formatMemSize(ramFreed, 0));
				
				// Summary shown after a 1.5 s wait so the kills have time to change available
				// memory.
				DialogTask task = new DialogTask();
				task.execute();
				
			} else {
				// MemBoost returns false when less than ten minutes have passed since the last
				// boost, and nothing is killed.
				String _tag = "Total: ";
				String msg = "Memory level is good. please try again later";
				
				Log.i(_tag, msg);
				Toast.makeText(getActivity(), "\u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0630\u0627\u0643\u0631\u0629 \u062c\u064a\u062f. \u0627\u0644\u0631\u062c\u0627\u0621 \u0645\u0639\u0627\u0648\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0641\u064a \u0648\u0642\u062a \u0644\u0627\u062d\u0642.", Toast.LENGTH_LONG).show();
			}
			
			break;
			

		case R.id.action_systemclean:
			
			 // Opens SystemCleanActivity with a slide transition.
			 intent =  new Intent(getActivity(), SystemCleanActivity.class);
			 startActivity(intent);
			 getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			
			break;
			

		default:
			handled = super.onOptionsItemSelected(item);

			break;
		}
		return handled;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.monitor_fragment_layout, container, false);
	
		// for cpu
		graph = (PieGraph) view.findViewById(R.id.graph);
		txtSystem = (TextView) view.findViewById(R.id.txtSystem);
		txtUser = (TextView) view.findViewById(R.id.txtUser);
		txtIdle = (TextView) view.findViewById(R.id.txtIdle);
		// for ram
		ramGraph = (PieGraph) view.findViewById(R.id.ramGraph);
		txtUsed = (TextView) view.findViewById(R.id.txtUsed);
		txtFree = (TextView) view.findViewById(R.id.txtFree);
		txtTotal = (TextView) view.findViewById(R.id.txtTotal);

		// for battery
		batteryGraph = (PieGraph) view.findViewById(R.id.batteryGraph);
		txtLevel = (TextView) view.findViewById(R.id.txtLevel);
		txtTemp = (TextView) view.findViewById(R.id.txtTemp);
		txtVoltage = (TextView) view.findViewById(R.id.txtVoltage);

		// internal storage
		romGraph = (PieGraph) view.findViewById(R.id.romGraph);
		txtROMUsed = (TextView) view.findViewById(R.id.txtROMUsed);
		txtROMFree = (TextView) view.findViewById(R.id.txtROMFree);
		txtROMTotal = (TextView) view.findViewById(R.id.txtROMTotal);
		
		// external storage
		layoutSD = (LinearLayout) view.findViewById(R.id.layoutSD);
		sdGraph = (PieGraph) view.findViewById(R.id.sdGraph);
		txtSDUsed = (TextView) view.findViewById(R.id.txtSDUsed);
		txtSDFree = (TextView) view.findViewById(R.id.txtSDFree);
		txtSDTotal = (TextView) view.findViewById(R.id.txtSDTotal);

		
		pList = new ArrayList<String>();
		cpuInfo = new CPUInfo();
		nf = new DecimalFormat("0.0");

		cpuhandler = new Handler();
		ramhandler = new Handler();

		// for battery
		getActivity().registerReceiver(batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The total must be read before the first update, since updateMemoryStatus divides by it.
		totalMemory = getTotalMemory();
		updateMemoryStatus();
	}

	/**
	 * Refreshes the RAM labels and graph from ActivityManager's availMem against totalMemory, and
	 * runs at start, every 5 s and after a boost.
	 */
	private void updateMemoryStatus() {

		// get memory info
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// memory size
		long availableMemory = mi.availMem;
		float availableMemoryFloat = availableMemory;
		float totalMemoryFloat = totalMemory;
		// Example: 1.5 GB available of 3 GB gives 50; when the ratio truncates to 0, the views
		// keep their previous contents.
		int percentAvail = (int) ((availableMemoryFloat / totalMemoryFloat) * 100f);

		if (percentAvail != 0) {
			String free = formatMemSize(availableMemory, 0);
			txtFree.setText("\u0645\u062a\u0627\u062d\u0629: " + free);
			String total = formatMemSize(totalMemory, 0);
			txtTotal.setText("\u0645\u062c\u0645\u0648\u0639: " + total);
			String used = formatMemSize(totalMemory - availableMemory, 0);
			txtUsed.setText("\u0645\u0633\u062a\u0639\u0645\u0644\u0629: " + used);

			setPercentage(percentAvail, totalMemoryFloat, availableMemoryFloat);

		}
	}

	/**
	 * Rebuilds the RAM graph with a used slice (total minus available) and an available slice; the
	 * pie shows their proportion, so percentAvail is not needed for drawing.
	 */
	private void setPercentage(int percentAvail, float totalMemoryFloat,
			float availableMemoryFloat) {
		ramGraph.removeSlices();
		PieSlice slice = new PieSlice();
		PieSlice slice1 = new PieSlice();
		slice.setTitle("RAM Level 1");
		slice.setColor(Color.parseColor("#e8a005"));
		slice.setValue((totalMemoryFloat - availableMemoryFloat));
		ramGraph.addSlice(slice);

		slice1.setTitle("RAM Level 2");
		slice1.setColor(Color.parseColor("#f50a78"));
		slice1.setValue(availableMemoryFloat);
		ramGraph.addSlice(slice1);

		// Each goal is set to the value just assigned, so the slices animate to the new figures
		// over one second.
		for (PieSlice slice2 : ramGraph.getSlices()) {
			slice2.setGoalValue(slice2.getValue());
			ramGraph.setDuration(1000);
			ramGraph.setInterpolator(new AccelerateDecelerateInterpolator());
			ramGraph.animateToGoalValues();
		}
	}

	/**
	 * Formats a byte count with binary thresholds: below 1024 as plain bytes, then KB, then MB
	 * with scal decimals, and GB with two decimals whatever scal is. Example: 1536 with scal 0 is
	 * 1.5 KB and prints "2" before the unit, because Java's %f rounds half up.
	 */
	public static String formatMemSize(long memSize, int scal) {
		// for RAM
		String formatedString;

		if (1024L > memSize) {
			formatedString = String.valueOf(memSize) + " B";
		} else if (1048576L > memSize) {
			formatedString = String.format("%." + scal + "f",
					memSize / 1024.0F) + "\u0643\u064a\u0644\u0648\u0628\u0627\u064a\u062a";
		} else if (1073741824L > memSize) {
			formatedString = String.format("%." + scal + "f",
					memSize / 1.048576E06F) + " \u0645\u064a\u063a\u0627";
		} else {
			formatedString = String.format("%.2f",
					memSize / 1.073742E09F) + " \u062c\u064a\u062c\u0627 ";
		}
		return formatedString;
	}
	

	/**
	 * Reads the first two lines of /proc/meminfo (MemTotal and MemFree, in kB) and returns
	 * MemTotal in bytes, or 0 when the file cannot be read.
	 */
	private long getTotalMemory() {
		int i;
		long memTotal = 0;

		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader bufReader = new BufferedReader(fileReader,
					8192);

			// The "tag" prefix fixes the indices after splitting: "tag MemTotal: 2048000 kB
			// MemFree: 512000 kB" gives 2048000 at index 2 and 512000 at index 5.
			String line = "tag";
			for (i = 0; i < 2; i++)
				line += " " + bufReader.readLine();

			String[] separate = line.split("\\s+");

			for (String part : separate)
				Log.i(line, part + "\t");

			memTotal = Integer.valueOf(separate[2]);

			long memFree = Integer.valueOf(separate[5]);
			Log.d("MEM", "FREE " + memFree / 1024 + " MB");
			Log.d("MEM", "INIT " + memTotal * 1024 + " MB");
			bufReader.close();
		} catch (IOException ex) {
		}

		// Converts kB to bytes, so 2048000 becomes 2097152000.
		return memTotal * 1024;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Calling run() directly draws the CPU graph at once; run() then schedules itself every 2
		// s.
		updater.run();
		// A delay of 0 refreshes RAM right after resuming, and timerRunnable then repeats every 5
		// s until onPause removes it.
		ramhandler.postDelayed(timerRunnable, 0);

		DisplayROMInfo();
	}

	/**
	 * Fills the internal storage labels and graph from DeviceMemoryInfo's static getters, then
	 * shows the SD section for each listed storage directory that exists.
	 */
	private void DisplayROMInfo() {

		// The constructed object is not kept, and only the static methods below are used.
		new DeviceMemoryInfo(getActivity());
		
		String total = Formatter.formatFileSize(getActivity(),
				DeviceMemoryInfo.getTotalInternalMemorySize());
		String avail = Formatter.formatFileSize(getActivity(),
				DeviceMemoryInfo.getAvailableInternalMemorySize());
		String used = Formatter.formatFileSize(getActivity(),
				DeviceMemoryInfo.getUsedInternalMemorySize());

		txtROMTotal.setText("\u0645\u062c\u0645\u0648\u0639: " + total);
		txtROMFree.setText("\u0645\u062a\u0627\u062d\u0629: " + avail);
		txtROMUsed.setText("\u0645\u0633\u062a\u0639\u0645\u0644\u0629: " + used);

		// Byte counts become floats for the pie slices; precision is lost, but only the proportion
		// is drawn.
		float availableMemory = DeviceMemoryInfo.getAvailableInternalMemorySize();
		float usedMemory = DeviceMemoryInfo.getUsedInternalMemorySize();
		romGraph.removeSlices();
		PieSlice slice = new PieSlice();
		PieSlice slice1 = new PieSlice();
		slice.setTitle("\u0645\u062c\u0645\u0648\u0639");
		slice.setColor(Color.parseColor("#e8a005"));
		slice.setValue((usedMemory));
		romGraph.addSlice(slice);

		slice1.setTitle("\u0645\u062a\u0627\u062d\u0629");
		slice1.setColor(Color.parseColor("#f50a78"));
		slice1.setValue(availableMemory);
		romGraph.addSlice(slice1);

		for (PieSlice slice2 : romGraph.getSlices()) {
			slice2.setGoalValue(slice2.getValue());
			romGraph.setDuration(1000);
			romGraph.setInterpolator(new AccelerateDecelerateInterpolator());
			romGraph.animateToGoalValues();
		}

		String[] folders = DeviceMemoryInfo.getStorageDirectories();
		
		// Empty entries are skipped. Every directory that passes writes into the same SD views, so
		// the last one wins. layoutSD is made visible only here.
		for (int i = 0; i < folders.length; i++) {
			if( !TextUtils.isEmpty(folders[i])){
				File externalDir = new File(folders[i]);
				// A directory is shown only if it exists and its reported length is greater than
				// zero.
				if (externalDir.exists() && externalDir.length() > 0) {
					ShowExternalInfo(externalDir);
				}	
			}
		}
	}

	/**
	 * Shows totals and a pie for one external directory. The slices are added as available then
	 * used, the reverse of the ROM graph, but each keeps the same colour as its ROM counterpart.
	 */
	private void ShowExternalInfo(File externalDir) {

		layoutSD.setVisibility(View.VISIBLE);
		
		String total = Formatter.formatFileSize(getActivity(),
				DeviceMemoryInfo.getTotalExternalMemorySize(externalDir));
		String avail = Formatter.formatFileSize(getActivity(),
				DeviceMemoryInfo.getAvailableExternalMemorySize(externalDir));
		String used = Formatter.formatFileSize(getActivity(),
				DeviceMemoryInfo.getUsedExternalMemorySize(externalDir));

		txtSDTotal.setText("\u0645\u062c\u0645\u0648\u0639: " + total);
		txtSDFree.setText("\u0645\u062a\u0627\u062d\u0629: " + avail);
		txtSDUsed.setText("\u0645\u0633\u062a\u0639\u0645\u0644\u0629: " + used);

		float availableSize = DeviceMemoryInfo.getAvailableExternalMemorySize(externalDir);
		float usedSize = DeviceMemoryInfo.getUsedExternalMemorySize(externalDir);
		sdGraph.removeSlices();
		PieSlice slice = new PieSlice();
		PieSlice slice1 = new PieSlice();
		slice.setTitle("\u0645\u062c\u0645\u0648\u0639");
		slice.setColor(Color.parseColor("#f50a78"));
		slice.setValue((availableSize));
		sdGraph.addSlice(slice);

		slice1.setTitle("\u0645\u062a\u0627\u062d\u0629");
		slice1.setColor(Color.parseColor("#e8a005"));
		slice1.setValue(usedSize);
		sdGraph.addSlice(slice1);

		for (PieSlice slice2 : sdGraph.getSlices()) {
			slice2.setGoalValue(slice2.getValue());
			sdGraph.setDuration(1000);
			sdGraph.setInterpolator(new AccelerateDecelerateInterpolator());
			sdGraph.animateToGoalValues();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Removing both runnables stops the repeating loops while the fragment is not visible;
		// onResume starts them again.
		cpuhandler.removeCallbacks(updater);
		ramhandler.removeCallbacks(timerRunnable);
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy, while getActivity() still returns the activity that
		// registered the receiver in onCreateView.
		getActivity().unregisterReceiver(batteryReceiver);

		super.onDestroy();
	}

	/**
	 * Takes a new CPU sample through cpuInfo.update() and redraws three slices (system, user,
	 * idle) with the raw percentages from CPUInfo.
	 */
	private void UpdateCPUText() {
		cpuInfo.update();

		// for cpu
		graph.removeSlices();
		PieSlice slice = new PieSlice();
		PieSlice slice1 = new PieSlice();
		PieSlice slice2 = new PieSlice();
		slice.setTitle("\u0627\u0644\u062c\u0647\u0627\u0632");
		slice.setColor(Color.parseColor("#f50a78"));
		slice.setValue(cpuInfo.getSyspct());
		graph.addSlice(slice);

		slice1.setTitle("\u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645");
		slice1.setColor(Color.parseColor("#0945df"));
		slice1.setValue(cpuInfo.getUserpct());
		graph.addSlice(slice1);

		slice2.setTitle("\u0641\u0627\u0631\u063a");
		slice2.setColor(Color.parseColor("#e8a005"));
		slice2.setValue(cpuInfo.getIdlepct());
		graph.addSlice(slice2);

		for (PieSlice slice3 : graph.getSlices()) {
			slice3.setGoalValue(slice3.getValue());
			graph.setDuration(1000);
			graph.setInterpolator(new AccelerateDecelerateInterpolator());
			graph.animateToGoalValues();
		}

		// for Display
		double sysper = (cpuInfo.getSyspct() > 0) ? cpuInfo.getSyspct() : 0;
		double userper = (cpuInfo.getUserpct() > 0) ? cpuInfo.getUserpct() : 0;
		double idleper = (cpuInfo.getIdlepct() > 0) ? cpuInfo.getIdlepct() : 0;

		txtSystem.setText("\u0627\u0644\u062c\u0647\u0627\u0632: " + nf.format(sysper) + "%");
		txtUser.setText("\u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645: " + nf.format(userper) + "%");
		txtIdle.setText("\u0641\u0627\u0631\u063a: " + nf.format(idleper) + "%");
	}

	/**
	 * Removing its own pending callback before reposting keeps one chain only, even when onResume
	 * calls run() directly.
	 */
	private Runnable updater = new Runnable() {
		public void run() {
			UpdateCPUText();
			cpuhandler.removeCallbacks(updater);
			cpuhandler.postDelayed(updater, 2000);
		}
	};

	/**
	 * Reposts itself every 5 s and relies on onPause to remove it.
	 */
	private Runnable timerRunnable = new Runnable() {
		public void run() {

			updateMemoryStatus();
			ramhandler.postDelayed(timerRunnable, 5000);
		}
	};

	/**
	 * Updates the battery labels and graph on every ACTION_BATTERY_CHANGED broadcast while
	 * registered.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Defaults to 100 when the extra is missing, which fills the graph completely.
			batteryPCT = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);

			// battery % level
			String percent = String.valueOf(batteryPCT) + "%";
			txtLevel.setText("\u0627\u0644\u0645\u0633\u062a\u0648\u0649: " + percent);

			int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			// EXTRA_TEMPERATURE is in tenths of a degree, so 312 displays as 31.2 °C.
			String temperature = String.valueOf((float) temp / 10) + " \u00B0C";
			txtTemp.setText("\u0627\u0644\u062d\u0631\u0627\u0631\u0629: " + temperature);

			txtVoltage.setText("\u0627\u0644\u062c\u0647\u062f: " + voltage + " mV");

			// battery %
			batteryGraph.removeSlices();
			PieSlice slice = new PieSlice();
			PieSlice slice1 = new PieSlice();

			slice.setTitle("Battery Level 1");
			slice.setColor(Color.parseColor("#e8a005"));
			slice.setValue(batteryPCT);
			batteryGraph.addSlice(slice);

			slice1.setTitle("Battery Level 2");
			slice1.setColor(Color.parseColor("#f50a78"));
			// The second slice is the remainder to 100, so a level of 70 gives slices of 70 and
			// 30.
			slice1.setValue(100 - batteryPCT);
			batteryGraph.addSlice(slice1);

			for (PieSlice slice2 : batteryGraph.getSlices()) {
				slice2.setGoalValue(slice2.getValue());
				batteryGraph.setDuration(1000);
				batteryGraph
						.setInterpolator(new AccelerateDecelerateInterpolator());
				batteryGraph.animateToGoalValues();
			}
		}

	};

	
	
	// -----------------------memory booster----------------

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean MemBoost() {

		// Runs at most once every ten minutes, as gated by the "date_last" preference. It derives
		// a cache figure from the elapsed time, calls freeStorage by reflection if found, kills
		// background processes not on a fixed skip list, and records counts for DialogTask.
		PackageManager pm = getActivity().getPackageManager();
		Class packageManagerClass = pm.getClass();
		Method[] methods = packageManagerClass.getDeclaredMethods();
		Random ran = new Random();
		int cacheSize;
		SharedPreferences cachePrefs = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
		long last_date = cachePrefs.getLong("date_last", 0);
		long date_diff = System.currentTimeMillis() - last_date;
		// Any gap above ten minutes passes, and the current time is committed before any work, so
		// the next boost is blocked for ten minutes even if the rest fails. A first run reads 0
		// and always passes.
		if ((date_diff > (10 * 60 * 1000)) || ((date_diff > (120 * 60 * 1000)))) {
			SharedPreferences.Editor editor = cachePrefs.edit();
			long cur_date = System.currentTimeMillis();
			editor.putLong("date_last", cur_date);
			editor.commit();

			if (date_diff > (24 * 60 * 60 * 1000)) // cap at one day
				date_diff = (24 * 60 * 60 * 1000);

			// Traced at the one-day cap: div = 86400, min = 240, div becomes 20736000, and
			// cacheSize is random in [20736000, 311040000]. At 600000 ms, div = 600, min = 1, and
			// cacheSize is in [600, 9000].
			int div = (int) (date_diff / 1000);
			int min = div / (60 * 6);
			if (min > 0) {
				div = div * min;
			}
			min = div;
			int max = 15 * min;
			cacheSize = (min + (ran.nextInt((max - min) + 1)));
		} else {
			return false;
		}

		Method firstMethod;

		// Only the first declared method is checked. freeStorage is invoked with (0L, 0) only when
		// that method has this name, and any exception is printed and ignored.
		if (methods.length > 0) {

			firstMethod = methods[0];
			if (firstMethod.getName().equals("freeStorage"))
				try {
					firstMethod.invoke(pm, new Object[] { 0L, 0 });

				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		ActivityManager acm = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		acm.getMemoryInfo(mi);
		// Recorded before killing so DialogTask can compute ramFreed from the rise in available
		// memory.
		beforeMemory = mi.availMem;

		List<ActivityManager.RunningAppProcessInfo> taskList = acm
				.getRunningAppProcesses();

		int processCountBegin, processCountAfter;
		// processesKilled is the drop in this list's size, so new processes can make it zero or
		// negative.
		processCountBegin = taskList.size();

		for (int i = 0; i < taskList.size(); i++) {
			Log.v("process: " + i,
					taskList.get(i).processName + " pid: "
							+ taskList.get(i).pid + " importance: "
							+ taskList.get(i).importance + " reason: "
							+ taskList.get(i).importanceReasonCode);
		}

		for (int i = 0; i < taskList.size(); i++) {

			ActivityManager.RunningAppProcessInfo runningAppProcessInfo = taskList
					.get(i);

			int importance = runningAppProcessInfo.importance;
			int pid = runningAppProcessInfo.pid;

			String packageName = runningAppProcessInfo.processName;

			// These process names are never killed.
			if (packageName.equals("com.example.memoryboostexample")
					|| packageName.equals("android")
					|| (packageName.equals("com.android.bluetooth"))
					|| (packageName.equals("android.process.acore"))
					|| (packageName.equals("system"))
					|| (packageName.equals("com.android.phone"))
					|| (packageName.equals("com.android.systemui"))
					|| (packageName.equals("com.android.launcher")))
				continue;

			Log.v("manager", "task " + packageName + " pid: " + pid
					+ " has importance: " + importance + " WILL KILL");
			pList.add(packageName);

			// killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission. The call is
			// repeated three times for each name.
			for (int ii = 0; ii < 3; ii++)
				acm.killBackgroundProcesses(taskList.get(i).processName);

		}

		taskList = acm.getRunningAppProcesses();
		processCountAfter = taskList.size();
		for (int i = 0; i < taskList.size(); i++) {
			Log.v("proces after killings: " + i,
					taskList.get(i).processName + " pid:"
							+ taskList.get(i).pid + " importance: "
							+ taskList.get(i).importance + " reason: "
							+ taskList.get(i).importanceReasonCode);
		}

		// cacheFreed takes the time-derived figure from above, not a measured amount.
		processesKilled = processCountBegin - processCountAfter;
		cacheFreed = cacheSize;
		return true;
	}
	
	/**
	 * Shows a non-cancelable wait dialog, sleeps 1.5 s off the main thread, then measures
	 * available memory and shows the MemoryInfoDialog summary.
	 */
	private class DialogTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Please wait...");
			dialog.setCancelable(false);
			dialog.show();
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The pause gives the kills time to release memory before onPostExecute measures
				// again.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null) // the screen was closed or rotated during the wait
				return;
			if (dialog != null) {
				dialog.dismiss();
			}
			
			// Refreshes the RAM graph so it reflects the post-boost state.
			updateMemoryStatus();

			ActivityManager acm = (ActivityManager) getActivity()
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			acm.getMemoryInfo(mi);
			aftermemory = mi.availMem;

			// ramFreed is the increase in available memory after the 1.5 s wait, cast to int; a
			// drop counts as 0.
			if (aftermemory > beforeMemory) {
				long diff = aftermemory - beforeMemory;

				ramFreed = (int) (diff);
			} else {
				ramFreed = 0;
			}

			 MemoryInfoDialog mDialog = new MemoryInfoDialog();
			mDialog.setProcessKilled(String.valueOf(processesKilled));
			mDialog.setMemoryCleaned(formatMemSize(ramFreed, 0));
			mDialog.setCacheCleaned(formatMemSize(cacheFreed, 0));
			
			mDialog.setCancelable(false);
			// commitAllowingStateLoss lets the dialog be added even if the activity has already
			// saved its state during the wait.
			getFragmentManager().beginTransaction().add(mDialog, "dialog").commitAllowingStateLoss();
		}

	}

}
