/*
 * Requires both the accessibility flag, which defaults to false, and browserstackAutomation, which
 * defaults to true.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

public class AccessibilityUtilityMethods {

    /**
     * Accessibility scans run only on patched (automate) sessions.
     */
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        return config.getAccessibility() && config.isAutomateSession();
    }
}
