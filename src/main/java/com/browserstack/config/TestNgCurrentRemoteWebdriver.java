/*
 * Pairs a thread's RemoteWebDriver with bookkeeping gathered during its tests, and sends vendor
 * commands to the browser by passing a JSON string to executeScript. BrowserStackDriverMap creates
 * one per started session. The status and messages set here are later read by
 * AutomationUtils.seleniumStatusRestApi.
 */
package com.browserstack.config;

import com.browserstack.utils.BrowserStackDriverMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * One thread's remote driver, with the name, status and error messages of its session.
 */
public class TestNgCurrentRemoteWebdriver {
    private final RemoteWebDriver remoteWebDriver;
    /**
     * Null until set. seleniumStatusRestApi sends it as the status, so an unset status goes out as
     * a JSON null.
     */
    private String sessionStatus;
    /**
     * Grows for the session's whole life. seleniumStatusRestApi joins all the messages with ", ".
     */
    private final ArrayList<String> sessionErrorMessages = new ArrayList<>();

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    /**
     * Names the remote session through the browserstack_executor setSessionName command.
     */
    public void setSessionName(String sessionName) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("name", sessionName);
        executeCommand(remoteWebDriver, "setSessionName", arguments);
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public ArrayList<String> getSessionErrorMessages() {
        return sessionErrorMessages;
    }

    public void addSessionErrorMessage(String message) {
        sessionErrorMessages.add(message);
    }

    /**
     * Quits the driver and drops it from BrowserStackDriverMap.
     */
    public void quitWebDriver() {
        // The map entry holding this wrapper is removed before quitting, so the entry is gone even
        // if quit throws.
        BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().values().remove(this);
        remoteWebDriver.quit();
    }

    /**
     * Runs a browserstack_executor command: {"action": action, "arguments": arguments}.
     */
    public static Object executeCommand(RemoteWebDriver driver, String action, HashMap<String, Object> arguments) {
        JSONObject command = new JSONObject();
        command.put("action", action);
        command.put("arguments", new JSONObject(arguments));
        // For example, action setSessionName with name Login gives the script
        // browserstack_executor: followed by
        // {"action":"setSessionName","arguments":{"name":"Login"}}, with key order not guaranteed.
        return driver.executeScript("browserstack_executor: " + command.toJSONString());
    }
}
