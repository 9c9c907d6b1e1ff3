/*
 * Brackets each test with two browserstack_executor commands: one at its start naming the test and
 * its class, and one at its end saving results with the test's outcome. The result attribute set
 * at the start acts as the handshake, so an end call without a matching start sends nothing.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestResult;

/**
 * Accessibility scans around a test, through browserstack_executor commands on its driver.
 */
public class AccessibilitySeleniumUtilityMethods {
    private static final String SCAN_STARTED = "accessibilityScanStarted";

    /**
     * Marks the result and tells the browser which test is running.
     */
    public static void onAccessibilityScanStart(ITestResult result, RemoteWebDriver driver, BrowserStackConfig config) {
        if (driver == null) {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("name", result.getMethod().getMethodName());
        arguments.put("className", result.getTestClass().getName());
        TestNgCurrentRemoteWebdriver.executeCommand(driver, "accessibilityScanStart", arguments);
        // Set only after the command returns, so a start that throws leaves the result unmarked
        // and the end call silent.
        result.setAttribute(SCAN_STARTED, Boolean.TRUE);
    }

    /**
     * For a marked result, has the browser save the test's scan results with its name, status and
     * TestOps ids.
     */
    public static void onAccessibilityScanEnd(BrowserStackConfig config, ITestResult result, RemoteWebDriver driver) {
        if (driver == null || result.getAttribute(SCAN_STARTED) == null) {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("name", result.getMethod().getMethodName());
        // TestNG's numeric status is turned into text by ObservabilityUtilityMethods.getResult.
        arguments.put("status", ObservabilityUtilityMethods.getResult(result.getStatus()));
        if (config.isTestOpsSession()) {
            // Taken from the result's testAnalyticsId attribute, and null if that attribute was
            // never set.
            arguments.put("testRunUuid", result.getAttribute("testAnalyticsId"));
            // Uses index 1 of the auth list; LogReportingAPI uses index 0.
            arguments.put("buildHashedId", ObservabilityUtilityMethods.getTestOpsAuth().get(1));
        }
        TestNgCurrentRemoteWebdriver.executeCommand(driver, "accessibilitySaveResults", arguments);
    }
}
