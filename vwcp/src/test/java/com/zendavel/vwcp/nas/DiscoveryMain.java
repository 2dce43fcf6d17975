package com.zendavel.vwcp.nas;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;

/**
 * Run by NasDiscoveryIT in a network namespace of its own: starts the QAPI server stand-in (args: its jar, a lab
 * folder), scans for NAS devices as /services/getDiscoveredNas does, and prints the list, one NAS a line.
 */
public class DiscoveryMain {

	public static void main(String[] args) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				args[0], "--port", "11171").redirectErrorStream(true);
		builder.environment().put("QNAP_LAB", args[1]);
		Process server = builder.start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
			// The loop starts on an empty line so it runs at least once. The server's output goes
			// to stderr, leaving stdout for the NAS list. If the output ends before the ready
			// line, readLine gives null and contains throws.
			for (String line = ""; !line.contains("ready for service"); line = out.readLine())
				System.err.println(line);
			NasDiscover discover = NasDiscover.GetInstance();
			if (discover.Scan())
				discover.GetNasList().forEach(System.out::println);
		} finally {
			// Killed even when the scan throws, so no server is left holding port 11171.
			server.destroyForcibly();
		}
	}
}
