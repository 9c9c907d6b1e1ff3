/*
 * BrowserStackConfig.getPercyCaptureMode picks the value, falling back to MANUAL.
 */
package com.browserstack.percy;

/**
 * When visual snapshots are taken: only by the user (MANUAL), or after each test method (TESTCASE).
 */
public enum PercyCaptureMode {
    MANUAL,
    TESTCASE
}
