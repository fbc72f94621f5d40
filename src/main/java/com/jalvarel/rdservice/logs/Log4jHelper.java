/*
 * Configures log4j's root logger, so every logger returned by getLogger inherits its level and
 * appenders. configure can run more than once: it first removes all appenders from the root, so a
 * repeated call replaces the output instead of writing each line twice.
 */
package com.jalvarel.rdservice.logs;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * log4j set-up: every logger writes to the console (logcat on a device) and, when asked, to
 * rdservice.log in the given folder.
 */
public final class Log4jHelper
{
    private static final String PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

    public static Logger getLogger(Class<?> type)
    {
        return Logger.getLogger(type);
    }

    public static void configure(Level level, boolean logToFile, String folder)
    {
        Layout layout = new PatternLayout(PATTERN);
        Logger root = Logger.getRootLogger();

        root.removeAllAppenders();
        root.setLevel(level);
        root.addAppender(new ConsoleAppender(layout));

        if (logToFile)
        {
            try
            {
                // The file is appended to, not truncated. At 1MB it rolls over and keeps up to
                // three backups, so it uses at most about 4MB in total.
                RollingFileAppender fileAppender = new RollingFileAppender(layout, new File(folder, "rdservice.log").getAbsolutePath(), true);
                fileAppender.setMaxFileSize("1MB");
                fileAppender.setMaxBackupIndex(3);
                root.addAppender(fileAppender);
            }
            catch (IOException e)
            {
                // If the file cannot be opened, console logging stays in place and the error is
                // reported through it.
                root.error("Cannot log to " + folder, e);
            }
        }
    }
}
