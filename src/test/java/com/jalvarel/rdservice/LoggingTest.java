/*
 * Starts the app through SettingsTest.startWith with chosen preferences.xml values, then checks
 * the root log4j level and whether rdservice.log appears in the public folder.
 */
package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging: the log level and the log file named in preferences.xml take effect at start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest extends AppTestSupport {
    @Test
    public void levelAndLogFileFromPreferencesXml() throws Exception {
        SettingsTest.startWith(this, "log_level", "DEBUG", "log_to_file", "true");
        assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());

        // The log file is read only after startService, whose logging must include the DP ID line.
        startService();

        File log = new File(publicFolder(), "rdservice.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("DP ID: JALVAREL.AQT"));
    }

    @Test
    public void noLogFileWhenLogToFileIsFalse() throws Exception {
        SettingsTest.startWith(this, "log_to_file", "false");
        // With log_level not given, the root level comes out as INFO.
        assertEquals(Level.INFO, Logger.getRootLogger().getLevel());

        startService();

        // startService still runs here, so a missing file means logging to file was really off and
        // not simply left unexercised.
        assertFalse(new File(publicFolder(), "rdservice.log").exists());
    }
}
