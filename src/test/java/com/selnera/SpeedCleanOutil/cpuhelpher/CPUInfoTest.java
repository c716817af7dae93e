/*
 * Checks CPUInfo against the test's own read of /proc/stat. The first update must give shares
 * since boot, and the next must give shares of the ticks between the two reads. A tolerance of
 * five points absorbs ticks that pass between the test's read and update's read.
 */
package com.selnera.SpeedCleanOutil.cpuhelpher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class CPUInfoTest {

	/** user, system, idle and all ticks of the "cpu" line of /proc/stat */
	private static long[] ticks() throws Exception {
		// Groups the fields as CPUInfo does: user plus nice, system plus irq plus softirq, idle
		// plus iowait, and the sum of all eight including steal. Fields f[1] to f[8] must exist.
		String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).split("\\s+");
		long[] t = new long[9];
		for (int i = 1; i < 9; i++)
			t[i] = Long.parseLong(f[i]);
		return new long[] { t[1] + t[2], t[3] + t[6] + t[7], t[4] + t[5], t[1] + t[2] + t[3] + t[4] + t[5] + t[6] + t[7] + t[8] };
	}

	private static void assertShares(long[] from, long[] to, CPUInfo cpu) {
		double all = to[3] - from[3];
		assertEquals(100 * (to[0] - from[0]) / all, cpu.getUserpct(), 5);
		assertEquals(100 * (to[1] - from[1]) / all, cpu.getSyspct(), 5);
		assertEquals(100 * (to[2] - from[2]) / all, cpu.getIdlepct(), 5);
	}

	@Test
	public void sharesAreSinceBootThenSinceThePreviousUpdate() throws Exception {
		CPUInfo cpu = new CPUInfo();
		long[] first = ticks();
		cpu.update();
		// An all-zero baseline matches CPUInfo's starting fields, so the expected shares run from
		// boot.
		assertShares(new long[4], first, cpu);

		// both cores busy, so that the interval's shares differ from those since boot
		final long end = System.currentTimeMillis() + 600;
		Runnable spin = () -> {
			while (System.currentTimeMillis() < end)
				Math.sqrt(end);
		};
		Thread other = new Thread(spin);
		other.start();
		spin.run();
		other.join();
		long[] second = ticks();
		cpu.update();
		assertShares(first, second, cpu);
	}
}
