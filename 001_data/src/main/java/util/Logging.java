package util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Class for the definition of the Loggers and Appenders. Three loggers can be used, the main to log main information to the console, the model & hc for information on, respectively,
 * the model creation and the hill climbing, the loggers can be set to different level (DEBUG, INFO, WARN, ERROR, FATAL)
 * Two Appenders, one for a RollingFileAppender, the other being for the console
 */
public class Logging {
    public static Logger main = Logger.getLogger("main");
    public static Logger model = Logger.getLogger("model");
    public static Logger hc = Logger.getLogger("hc");

    private static Layout layout = new PatternLayout("[%r] - %m%n");

    private static FileAppender fileApp;
    private static ConsoleAppender consoleApp;

    private static File directory;
    private static File logDirectory;


    /**
     * Initialisation of the logging system, can only be called once !
     *
     * @param filePath path of the file to write in
     * @param level    level of the logging, can be DEBUG, INFO, WARN, ERROR, FATAL
     * @throws IOException
     */
    public static void setupLogging(String filePath, String level) throws IOException {
        // Creates the directory caraf
        directory = new File(filePath + "caraf");
        // This is the same caraf directory that FileWrite.setFileWrite builds from the same
        // filePath.
        if (!directory.exists()) {
            directory.mkdir();
        }
        logDirectory = new File(directory.getAbsolutePath() + "/log");
        if (logDirectory.exists()) {
            // delete only removes an empty directory. A log directory holding files survives and
            // is emptied below.
            logDirectory.delete();
        }
        if (!logDirectory.exists()) {
            logDirectory.mkdir();
        }
        File[] content = logDirectory.listFiles();
        for (int i = 0; i < content.length; ++i) {
            content[i].delete();
        }


        // Creates the rolling file appender
        RollingFileAppender rFileApp = new RollingFileAppender(layout, logDirectory.getAbsolutePath() + "/" + "log.out");
        // The log file rolls over at 10MB and keeps up to 256 backups.
        rFileApp.setMaxFileSize("10MB");
        // logs maximal the size of 256 files, 2.5Go
        rFileApp.setMaxBackupIndex(256);
        fileApp = rFileApp;
        consoleApp = new ConsoleAppender(layout);

        // Each call adds new appenders to the same loggers, so calling this twice would duplicate
        // every message.
        main.addAppender(fileApp);
        main.addAppender(consoleApp);
        model.addAppender(fileApp);
        model.addAppender(consoleApp);
        // hc writes only to the file, never to the console.
        hc.addAppender(fileApp);

        // Level.toLevel returns DEBUG for an unrecognised name.
        main.setLevel(Level.toLevel(level));
        model.setLevel(Level.toLevel(level));
        hc.setLevel(Level.toLevel(level));

    }

}
