/*
 * Probes the class loader for one known class per framework, without running its static
 * initializers. The version comes from the jar file name, or else from the package manifest. The
 * probe runs once per JVM under a lock, and both its result and its duration are cached for every
 * later call.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Versions of the frameworks on the classpath, read from the jar that holds a known class of each.
 */
public class FrameworkDetectionUtils {
    private static final String[][] KNOWN_CLASSES = {
            {"testng", "org.testng.TestNG"},
            {"selenium", "org.openqa.selenium.WebDriver"},
            {"appium", "io.appium.java_client.AppiumDriver"},
            {"cucumber-testng", "io.cucumber.testng.AbstractTestNGCucumberTests"},
            {"playwright", "com.microsoft.playwright.Playwright"}};
    /**
     * For example, a path ending in /selenium-api-4.1.0.jar gives 4.1.0: the dash must be followed
     * by a digit, so -api is passed over.
     */
    private static final Pattern JAR_VERSION = Pattern.compile("-(\\d[^/]*)\\.jar$");
    private static LinkedHashMap<String, String> detectedDependencies;
    private static long sessionTimes;

    private static synchronized Map<String, String> detect() {
        if (detectedDependencies == null) {
            long start = System.currentTimeMillis();
            // Assigned before the loop, but the lock keeps other callers out until the map is
            // complete.
            detectedDependencies = new LinkedHashMap<>();
            for (String[] known : KNOWN_CLASSES) {
                // Any failure leaves that name out, whether the class is missing or its code
                // source is unavailable, so lookups for that name return null.
                try {
                    Class<?> clazz = Class.forName(known[1], false, FrameworkDetectionUtils.class.getClassLoader());
                    Matcher matcher = JAR_VERSION.matcher(clazz.getProtectionDomain().getCodeSource().getLocation().getPath());
                    // A class loaded from a directory has no jar name, so the manifest version is
                    // tried, and then unknown.
                    String version = matcher.find() ? matcher.group(1) : clazz.getPackage().getImplementationVersion();
                    detectedDependencies.put(known[0], version == null ? "unknown" : version);
                } catch (Throwable notOnClasspath) {
                }
            }
            sessionTimes = System.currentTimeMillis() - start;
        }
        return detectedDependencies;
    }

    /**
     * The version of testng, selenium, appium, cucumber-testng or playwright; null when absent.
     */
    public static String getAutoDetectedDependency(String name) {
        return detect().get(name);
    }

    public static ArrayList<String> getAllFWDependencies() {
        ArrayList<String> dependencies = new ArrayList<>();
        // Entries follow the order of KNOWN_CLASSES, for example testng:7.4.0 before
        // selenium:4.1.0.
        detect().forEach((name, version) -> dependencies.add(name + ":" + version));
        return dependencies;
    }

    /**
     * Milliseconds the detection took.
     */
    public static long getSessionTimes() {
        // Forces detection first. The time reported is that of the first probe only.
        detect();
        return sessionTimes;
    }
}
