package com.zendavel.vwcp.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The log set-up the Activator makes, when its log folder cannot be made. */
class Slf4jJdk14LogConfigurationTest {

	@Test
	void loggersKeepTheConsoleWhenTheLogFileCannotBeOpened(@TempDir Path dir) throws Exception {
		// The handler is kept in a static, so it is cleared to make configure try to open the file
		// again.
		Field fileHandler = Slf4jJdk14LogConfiguration.class.getDeclaredField("fileHandler");
		fileHandler.setAccessible(true);
		fileHandler.set(null, null); // as in a new plug-in process
		// A plain file named log makes the folder beneath it impossible to create.
		Path file = Files.writeString(dir.resolve("log"), ""); // where the folder should be
		Slf4jJdk14LogConfiguration.configure(file.resolve("qnap").toString(), Level.INFO, 0);
		Slf4jJdk14LogConfiguration.addHandlers(LoggerFactory.getLogger("com.zendavel.vwcp.nofile"));
		// Only one handler remains, the console's; no file handler is added when the file cannot
		// be opened.
		assertEquals(1, LogManager.getLogManager().getLogger("com.zendavel.vwcp.nofile").getHandlers().length);
	}
}
