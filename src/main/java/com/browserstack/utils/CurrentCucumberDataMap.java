/*
 * Each thread sees only the result it set itself, which stays until it is replaced or removed.
 */
package com.browserstack.utils;

import org.testng.ITestResult;

/**
 * TestNG-Cucumber tests whose TestRunStarted is held back until their finish is reported.
 */
public class CurrentCucumberDataMap {
    public static ThreadLocal<ITestResult> cucumberBeforeTests = new ThreadLocal<>();
}
