/*
 * Checks that accessibility scans and snapshots follow each test method of the Cart fixture run on
 * platform 0. Each test builds its own recording server before installing its config, so only that
 * test's traffic is counted.
 */
package com.browserstack.testNgListeners;

import static com.browserstack.TestSupport.installAgent;
import static com.browserstack.TestSupport.runSuite;
import static com.browserstack.TestSupport.useConfig;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.browserstack.TestSupport;
import com.browserstack.fixtures.Cart;

import java.util.List;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class AccessibilityAndSnapshotTest {
    static final String AUTOMATE = SessionMarkingTest.AUTOMATE;

    @BeforeClass
    public void attachAgent() {
        // Attached before any run; installAgent ignores repeat calls.
        installAgent();
    }

    @Test
    public void scansEachTestThatHasADriver() throws Exception {
        TestSupport hub = new TestSupport();
        // The accessibility switch is appended to the shared credentials and platforms.
        useConfig(AUTOMATE + "accessibility: true\n");

        runSuite(Cart.class, 0);

        // addsItem creates the driver, so only the three tests after it have one at their start.
        List<String> starts = hub.sent("accessibilityScanStart");
        assertEquals(starts.size(), 3);
        assertTrue(starts.get(0).contains("removesItem") && starts.get(1).contains("showsTotal"));
        List<String> saves = hub.sent("accessibilitySaveResults");
        assertEquals(saves.size(), 3);
        // Save events come in test order and each carries the test's name and result.
        assertTrue(saves.get(0).contains("removesItem") && saves.get(0).contains("failed"), saves.get(0));
        assertTrue(saves.get(1).contains("showsTotal") && saves.get(1).contains("passed"), saves.get(1));
        assertTrue(saves.get(2).contains("checksOut") && saves.get(2).contains("failed"), saves.get(2));
    }

    @Test
    public void snapshotsEachTestMethodPage() throws Exception {
        TestSupport snapshotServer = new TestSupport();
        useConfig(AUTOMATE + "percy: true\npercyCaptureMode: testcase\n");

        runSuite(Cart.class, 0);

        List<String> snapshots = snapshotServer.sent("POST /percy/snapshot");
        // One snapshot per test method, all four in run order.
        assertEquals(snapshots.size(), 4);
        String[] tests = {"addsItem", "removesItem", "showsTotal", "checksOut"};
        for (int i = 0; i < tests.length; i++) {
            assertTrue(snapshots.get(i).contains("\"name\":\"com.browserstack.fixtures.Cart-" + tests[i] + "\""), snapshots.get(i));
            // The URL is the one TestSupport answers for the current-URL command, with slashes
            // escaped as "\/" in the JSON body.
            assertTrue(snapshots.get(i).contains("\"url\":\"http:\\/\\/shop.test\\/\""), snapshots.get(i));
        }
    }

    @Test
    public void noSnapshotsWhenOffManualOrServerDown() throws Exception {
        TestSupport hub = new TestSupport();
        // Three configs that must not snapshot: snapshots off, snapshots on without testcase
        // capture mode, and the cucumber-testng framework. All three runs report to the one
        // server.
        useConfig(AUTOMATE + "percy: false\npercyCaptureMode: testcase\n");
        runSuite(Cart.class, 0);
        useConfig(AUTOMATE + "percy: true\n");
        runSuite(Cart.class, 0);
        useConfig(AUTOMATE + "percy: true\npercyCaptureMode: testcase\nframework: cucumber-testng\n");
        runSuite(Cart.class, 0);
        assertEquals(hub.sent("/percy/"), List.of());

        // The snapshot address now points away from this server, so a call would fail rather than
        // be recorded.
        System.setProperty("PERCY_SERVER_ADDRESS", "http://127.0.0.1:9");
        useConfig(AUTOMATE + "percy: true\npercyCaptureMode: testcase\n");
        // Status 1 is TestNG's has-failure code, which the fixture's own failing tests already
        // produce, so the run still completes when the snapshot server cannot be reached.
        assertEquals(runSuite(Cart.class, 0).getStatus(), 1);
        assertEquals(hub.sent("/percy/"), List.of());
    }
}
