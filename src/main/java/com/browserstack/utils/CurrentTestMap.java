/*
 * Static maps, keyed by thread id or platform index, that let output and hook handlers find which
 * test or hook the current thread is in. LogReportingAPI reads the hook and test maps to tag
 * console lines.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.IInvokedMethod;

/**
 * Thread id to the TestOps uuid of its current test and hook, and to the before-hooks kept until
 * the next test starts (suite-level ones also under a platform index).
 */
public class CurrentTestMap {
    private static final ConcurrentHashMap<Integer, String> currentTestMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, String> currentHookMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, ArrayList<IInvokedMethod>> beforeHooksMap = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<Integer, String> getCurrentTestMap() {
        return currentTestMap;
    }

    public static void addToCurrentTestMap(int threadId, String testRunUuid) {
        currentTestMap.put(threadId, testRunUuid);
    }

    public static ConcurrentHashMap<Integer, String> getCurrentHookMap() {
        return currentHookMap;
    }

    public static void addToCurrentHookMap(int threadId, String hookRunUuid) {
        currentHookMap.put(threadId, hookRunUuid);
    }

    public static void removeFromCurrentHookMap(int threadId) {
        currentHookMap.remove(threadId);
    }

    public static void addToBeforeHooksMap(int key, IInvokedMethod method) {
        // The list for a key is created on first use, and later hooks under the same key are
        // appended in call order.
        beforeHooksMap.computeIfAbsent(key, k -> new ArrayList<>()).add(method);
    }

    /**
     * The hooks kept under the key, now no longer kept.
     */
    public static ArrayList<IInvokedMethod> removeFromBeforeHooksMap(int key) {
        // Removal hands the hooks out only once. A second call for the same key gets an empty
        // list, never null.
        ArrayList<IInvokedMethod> hooks = beforeHooksMap.remove(key);
        return hooks == null ? new ArrayList<>() : hooks;
    }
}
