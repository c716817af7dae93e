package com.selnera.SpeedCleanOutil.cpuhelpher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shares of user, system and idle CPU time, read from the "cpu" line of /proc/stat, in the
 * interval since the previous update (since boot on the first).
 */
public class CPUInfo {

	// user, system, idle and all time, in clock ticks, at the previous update
	private long lastUser, lastSystem, lastIdle, lastTotal;
	private float userpct, syspct, idlepct;

	public void update() {
		String[] fields;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
			fields = reader.readLine().trim().split("\\s+");
			reader.close();
		} catch (IOException e) {
			// A failed read leaves both the shares and the previous ticks unchanged.
			return;
		}
		// cpu user nice system idle iowait irq softirq steal (guest time is already in user)
		long user = Long.parseLong(fields[1]) + Long.parseLong(fields[2]);
		long system = Long.parseLong(fields[3]) + Long.parseLong(fields[6]) + Long.parseLong(fields[7]);
		long idle = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
		// Steal ticks count toward the total only when the line has a ninth field.
		long total = user + system + idle + (fields.length > 8 ? Long.parseLong(fields[8]) : 0);

		// On the first update the previous ticks are zero, so the shares cover the time since
		// boot.
		long interval = total - lastTotal;
		// An empty interval keeps the previous shares rather than dividing by zero. Example: 30
		// user ticks in 200 gives 15%.
		if (interval > 0) {
			userpct = 100f * (user - lastUser) / interval;
			syspct = 100f * (system - lastSystem) / interval;
			idlepct = 100f * (idle - lastIdle) / interval;
		}
		lastUser = user;
		lastSystem = system;
		lastIdle = idle;
		lastTotal = total;
	}

	public float getUserpct() {
		return userpct;
	}

	public float getSyspct() {
		return syspct;
	}

	public float getIdlepct() {
		return idlepct;
	}
}
