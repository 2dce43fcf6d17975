/*
 * Checks that WaitForProcesses, run over three hosts, returns true only when every call succeeds.
 * A call that returns false, or one that throws, makes the whole result false rather than
 * propagating the exception.
 */
package com.zendavel.vwcp.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ThreadUtilTest {

	private final List<String> hosts = Arrays.asList("host-1", "host-2", "host-3");

	@Test
	public void waitForProcessesReportsAFailedOrThrowingProcess() {
		ThreadUtil<String, String> util = new ThreadUtil<String, String>();
		assertTrue(util.WaitForProcesses(hosts, host -> true));
		// Only host-2 returns false, which is enough to fail the whole run.
		assertFalse(util.WaitForProcesses(hosts, host -> !host.equals("host-2")));
		// The two-argument form passes the same extra value to every call, and an exception on
		// host-3 must come back as false.
		assertFalse(util.WaitForProcesses(hosts, "naa", (host, naa) -> {
			if (host.equals("host-3")) {
				throw new IllegalStateException("rescan failed");
			}
			return true;
		}));
	}
}
