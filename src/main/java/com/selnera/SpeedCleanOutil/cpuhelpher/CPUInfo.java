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
		String[] f;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
			f = reader.readLine().trim().split("\\s+");
			reader.close();
		} catch (IOException e) {
			return;
		}
		// cpu user nice system idle iowait irq softirq steal (guest time is already in user)
		long user = Long.parseLong(f[1]) + Long.parseLong(f[2]);
		long system = Long.parseLong(f[3]) + Long.parseLong(f[6]) + Long.parseLong(f[7]);
		long idle = Long.parseLong(f[4]) + Long.parseLong(f[5]);
		long total = user + system + idle + (f.length > 8 ? Long.parseLong(f[8]) : 0);

		long interval = total - lastTotal;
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
