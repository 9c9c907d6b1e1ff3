/*
 * A static registry keyed by thread id, shared by the agent and the reporting helpers. A session
 * name stored for a thread before its driver starts is applied by addDriver; a name stored later
 * is not applied there. Both maps are ConcurrentHashMaps, updated from parallel test threads.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Thread id to the session name of its current test, and to its remote driver.
 */
public class BrowserStackDriverMap {
    private static final ConcurrentHashMap<Integer, String> sessionNameMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, TestNgCurrentRemoteWebdriver> testNgCurrentRemoteWebdriverHashMap = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<Integer, String> getSessionNameMap() {
        return sessionNameMap;
    }

    public static void addToSessionNameMap(int threadId, String sessionName) {
        sessionNameMap.put(threadId, sessionName);
    }

    public static ConcurrentHashMap<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
        return testNgCurrentRemoteWebdriverHashMap;
    }

    /**
     * Called by the agent when a driver's session has started: the driver becomes the current
     * thread's, and takes the session name stored for the thread when the session is patched.
     */
    public static void addDriver(RemoteWebDriver driver) {
        // Thread ids are cast to int, as every lookup of these maps also does.
        int threadId = (int) Thread.currentThread().getId();
        TestNgCurrentRemoteWebdriver currentRemoteWebdriver = new TestNgCurrentRemoteWebdriver(driver);
        // A second driver on the same thread replaces the first wrapper, dropping that wrapper's
        // status and messages.
        testNgCurrentRemoteWebdriverHashMap.put(threadId, currentRemoteWebdriver);
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        String sessionName = sessionNameMap.get(threadId);
        // config is null when there is no browserstack.yml, and then no name is set.
        if (config != null && config.shouldPatch() && sessionName != null) {
            currentRemoteWebdriver.setSessionName(sessionName);
        }
    }
}
