/*
 * Parses browserstack.yml into a map once per JVM and answers typed questions about it, using
 * defaults for missing keys. getInstance is the only way in. It caches its result, including a
 * null result when the file is absent or unreadable, so later calls never retry. The object also
 * holds run state shared across threads: per-platform failure messages and one global exception
 * message.
 */
package com.browserstack.config;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.FrameworkDetectionUtils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.testng.internal.Version;
import org.yaml.snakeyaml.Yaml;

/**
 * The user's browserstack.yml, read once from the working directory.
 */
public class BrowserStackConfig {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
    /**
     * Keys stripped by getCapabilities; every other top-level key is passed on as a capability.
     */
    private static final List<String> NON_CAPABILITY_KEYS = Arrays.asList("userName", "accessKey", "platforms");
    private static BrowserStackConfig instance;
    /**
     * Kept apart from instance so that a failed or skipped load is remembered and the file is read
     * at most once.
     */
    private static boolean loaded = false;

    private final Map<String, Object> yml;
    private final ArrayList<Platform> platforms = new ArrayList<>();
    /**
     * Platform index to "Class-method" to failure message, filled by TmpSuiteListener.
     */
    private final HashMap<Integer, HashMap<String, String>> exceptionDetails = new HashMap<>();
    /**
     * volatile, so a message set on one thread is seen by readers on other threads.
     */
    private volatile String globalExceptionMessage;

    /**
     * Each platforms entry must be a map. Any other kind of entry fails the cast, and a null entry
     * makes Platform's copy throw; both errors reach getInstance's catch and leave the instance
     * null. A missing or non-list platforms key leaves the list empty.
     */
    BrowserStackConfig(Map<String, Object> yml) {
        this.yml = yml;
        Object platformList = yml.get("platforms");
        if (platformList instanceof List) {
            for (Object platform : (List<?>) platformList) {
                platforms.add(new Platform((Map<String, Object>) platform));
            }
        }
    }

    /**
     * Null when the working directory has no browserstack.yml or it cannot be read.
     */
    public static synchronized BrowserStackConfig getInstance() {
        if (!loaded) {
            // Set before reading, so even a failed read is not retried on the next call.
            loaded = true;
            File file = new File("browserstack.yml");
            if (file.isFile()) {
                try (Reader reader = new FileReader(file)) {
                    // An empty file loads as null and becomes an empty map. A top-level list fails
                    // the Map assignment and is caught below.
                    Map<String, Object> yml = new Yaml().load(reader);
                    instance = new BrowserStackConfig(yml == null ? new HashMap<>() : yml);
                } catch (Throwable e) {
                    logger.error("Unable to read browserstack.yml: {}", e.toString());
                }
            }
        }
        return instance;
    }

    /**
     * Any scalar is turned into text, so a number such as 8080 comes back as "8080".
     */
    private String getString(String key) {
        return yml.get(key) == null ? null : String.valueOf(yml.get(key));
    }

    /**
     * Only text equal to "true", ignoring case, counts as true. A present value such as 1 gives
     * false even where the default is true.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        return yml.get(key) == null ? defaultValue : Boolean.parseBoolean(String.valueOf(yml.get(key)));
    }

    public String getUserName() {
        return getString("userName");
    }

    public String getAccessKey() {
        return getString("accessKey");
    }

    public String getFramework() {
        // A missing framework key means testng. A present value is returned as written, without
        // being checked.
        return yml.get("framework") == null ? "testng" : getString("framework");
    }

    public ArrayList<Platform> getPlatforms() {
        // Returns the live list, not a copy.
        return platforms;
    }

    public boolean shouldPatch() {
        return getBoolean("browserstackAutomation", true);
    }

    /**
     * Automate sessions are exactly the patched ones: both answers come from
     * browserstackAutomation, which defaults to true.
     */
    public boolean isAutomateSession() {
        return shouldPatch();
    }

    public boolean isTestOpsSession() {
        return getBoolean("testObservability", false);
    }

    public boolean isTestOpsAutomateSession() {
        return isTestOpsSession() && isAutomateSession();
    }

    public boolean isOBSSupportedTestNGCucumberSession() {
        // The comparison ignores case, so "Cucumber-TestNG" also matches.
        return isTestOpsSession() && "cucumber-testng".equalsIgnoreCase(getFramework());
    }

    public boolean getAccessibility() {
        return getBoolean("accessibility", false);
    }

    public Boolean getPercy() {
        return getBoolean("percy", false);
    }

    public PercyCaptureMode getPercyCaptureMode() {
        // Any casing of testcase selects TESTCASE. A missing or different value gives MANUAL.
        return "testcase".equalsIgnoreCase(getString("percyCaptureMode")) ? PercyCaptureMode.TESTCASE : PercyCaptureMode.MANUAL;
    }

    public boolean enableTestNGListeners() {
        return getBoolean("enableTestNGListeners", true);
    }

    public Boolean getUseW3C() {
        return getBoolean("useW3C", true);
    }

    public String getBuildNameYml() {
        return getString("buildName");
    }

    public String getBuildIdentifier() {
        return getString("buildIdentifier");
    }

    public String getArchetypeSource() {
        return getString("source");
    }

    public String getSeleniumVersion() {
        return getString("seleniumVersion");
    }

    public String getAppiumVersion() {
        return getString("appiumVersion");
    }

    public Object getBrowserStackLocalOptions() {
        return yml.get("browserstackLocalOptions");
    }

    /**
     * The top-level keys of browserstack.yml other than the credentials and the platforms.
     */
    public HashMap<String, Object> getCapabilities() {
        // A fresh top-level copy, so removing keys leaves yml intact. Nested values are still
        // shared with yml.
        HashMap<String, Object> capabilities = new HashMap<>(yml);
        capabilities.keySet().removeAll(NON_CAPABILITY_KEYS);
        return capabilities;
    }

    public HashMap<String, Object> getAppOptions() {
        // Only the app key is carried over, and only when it is present. A null result tells
        // callers that no app is configured.
        if (yml.get("app") == null) {
            return null;
        }
        HashMap<String, Object> appOptions = new HashMap<>();
        appOptions.put("app", yml.get("app"));
        return appOptions;
    }

    /**
     * proxyPort is kept as a String, as FunnelInstrumentation.getHttpClient reads it.
     */
    public HashMap<String, Object> getProxySettings() {
        // The presence of proxyHost alone decides. A missing port, user or password is stored as
        // null.
        if (yml.get("proxyHost") == null) {
            return null;
        }
        HashMap<String, Object> proxySettings = new HashMap<>();
        proxySettings.put("proxyHost", getString("proxyHost"));
        proxySettings.put("proxyPort", getString("proxyPort"));
        proxySettings.put("proxyUser", getString("proxyUser"));
        proxySettings.put("proxyPass", getString("proxyPass"));
        return proxySettings;
    }

    /**
     * Returns the live map, so callers add to it directly.
     */
    public HashMap<Integer, HashMap<String, String>> getExceptionDetails() {
        return exceptionDetails;
    }

    public String getGlobalExceptionMessage() {
        return globalExceptionMessage;
    }

    public void setGlobalExceptionMessage(String globalExceptionMessage) {
        this.globalExceptionMessage = globalExceptionMessage;
    }

    public String getTestNGVersion() {
        // Reports the TestNG library found on the classpath, not anything set in browserstack.yml.
        return Version.getVersionString();
    }

    public String getDetectedFramework() {
        // Depends only on whether cucumber-testng's known class was found, whatever the framework
        // key says.
        return FrameworkDetectionUtils.getAutoDetectedDependency("cucumber-testng") != null ? "cucumber-testng" : "testng";
    }
}
