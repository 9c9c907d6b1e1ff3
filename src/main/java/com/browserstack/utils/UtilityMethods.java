/*
 * Static helpers the listeners share: settings read from environment or system properties, small
 * null-safe checks, the local host name, the platform index carried in thread names, and the
 * writing of per-platform failure reports. mergeReporterFiles reads failure details, platforms and
 * the global message from the BrowserStackConfig singleton and writes one JSON file for each
 * platform that has failures.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UtilityMethods {

    /**
     * Only "false" in browserstackEnabled turns the listeners off.
     */
    public static boolean getBrowserstackEnabled() {
        // The comparison ignores case, so "FALSE" also disables; an unset value (null) leaves the
        // listeners on.
        return !"false".equalsIgnoreCase(getPropertyfromEnvOrSystem("browserstackEnabled"));
    }

    /**
     * The environment variable, else the system property of that name.
     */
    public static String getPropertyfromEnvOrSystem(String name) {
        String value = System.getenv(name);
        // The environment wins when both are set.
        return value != null ? value : System.getProperty(name);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean castNullToBoolean(Boolean value) {
        // A null Boolean counts as false.
        return value != null && value;
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Throwable e) {
            return "";
        }
    }

    public static boolean isPlaywright() {
        return FrameworkDetectionUtils.getAutoDetectedDependency("playwright") != null;
    }

    /**
     * The number after the last "@" of the thread name, which the listeners set to name@platform;
     * 0 otherwise.
     */
    public static int getRunningPlatformIndex() {
        String threadName = Thread.currentThread().getName();
        try {
            // Without "@", lastIndexOf gives -1 and the whole name is parsed, so "main" gives 0
            // while a name made only of digits, such as "7", gives 7. "TestNG-1@2" gives 2, and a
            // trailing "@" gives an empty string and 0.
            return Integer.parseInt(threadName.substring(threadName.lastIndexOf('@') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Writes this run's failures to browserstackErrorReportsDirectory, one report per platform,
     * merged into the report this process wrote before.
     */
    public static synchronized void mergeReporterFiles(boolean clearExceptionDetails) throws Exception {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        String reportsDirPath = getPropertyfromEnvOrSystem("browserstackErrorReportsDirectory");
        if (config == null || isNullOrEmpty(reportsDirPath)) {
            return;
        }
        File reportsDir = new File(reportsDirPath);
        // The result of mkdirs is not checked; if the directory cannot be made, the FileWriter
        // below throws to the caller.
        reportsDir.mkdirs();
        for (Map.Entry<Integer, HashMap<String, String>> platformExceptions : config.getExceptionDetails().entrySet()) {
            // Named by process id and platform index, for example errors-4242-1.json, so JVMs
            // sharing the directory keep separate files and a later call in the same process finds
            // its own file and merges into it.
            File reportFile = new File(reportsDir, "errors-" + ProcessHandle.current().pid() + "-" + platformExceptions.getKey() + ".json");
            JSONObject report = new JSONObject();
            if (reportFile.isFile()) {
                try (Reader reader = new FileReader(reportFile)) {
                    // An existing file that is not a JSON object makes the cast throw, which
                    // propagates.
                    report = (JSONObject) new JSONParser().parse(reader);
                }
            }
            Platform platform = config.getPlatforms().get(platformExceptions.getKey());
            report.put("os", platform.getOs());
            report.put("osVersion", platform.getOsVersion());
            report.put("deviceName", platform.getDevice());
            report.put("browser", platform.getBrowser());
            report.put("browserVersion", platform.getBrowserVersion());
            JSONObject tests = report.get("tests") == null ? new JSONObject() : (JSONObject) report.get("tests");
            // Tests reported before are kept; a test reported again gets its newer message.
            tests.putAll(platformExceptions.getValue());
            report.put("tests", tests);
            // The global message is replaced, not merged, and is an empty string when none was
            // set.
            report.put("globalException", config.getGlobalExceptionMessage() == null ? "" : config.getGlobalExceptionMessage());
            try (Writer writer = new FileWriter(reportFile)) {
                writer.write(report.toJSONString());
            }
        }
        if (clearExceptionDetails) {
            // With clearing, a later call only adds new failures; without it the same entries are
            // written again, which putAll makes harmless.
            config.getExceptionDetails().clear();
        }
    }
}
