/*
 * Checks session naming, annotations, status updates, failure reports and the switches that turn
 * marking off. It reads executor commands and REST status updates back out of the recording
 * server. Settings set as system properties are cleared after each test, so one test does not leak
 * into the next.
 */
package com.browserstack.testNgListeners;

import static com.browserstack.TestSupport.installAgent;
import static com.browserstack.TestSupport.runSuite;
import static com.browserstack.TestSupport.useConfig;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;

import com.browserstack.TestSupport;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.fixtures.Cart;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.FunnelInstrumentation;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class SessionMarkingTest {
    /**
     * Two platforms: index 0 is Windows with chrome and index 1 is OS X with safari.
     */
    static final String AUTOMATE = "userName: user\naccessKey: key\nplatforms:\n  - {os: Windows, browserName: chrome}\n  - {os: OS X, browserName: safari}\n";

    @BeforeClass
    public void attachAgent() {
        installAgent();
    }

    @AfterMethod
    public void clearSettings() {
        System.clearProperty("browserstackErrorReportsDirectory");
        System.clearProperty("browserstackEnabled");
    }

    /**
     * The executor commands and status updates the hub and the REST API received, in order.
     */
    static List<String> marks(TestSupport hub) throws Exception {
        // Keeps executor commands and PUT/DELETE lines, cuts each command down to its JSON
        // payload, and drops session ids and escaping backslashes. For example, "PUT
        // /automate/sessions/session5.json ..." becomes "PUT /automate/sessions/.json ...".
        return hub.sent("").stream()
                .filter(line -> line.contains("browserstack_executor") || line.startsWith("PUT ") || line.startsWith("DELETE "))
                .map(line -> line.replaceAll(".*browserstack_executor: (\\{.*\\}\\}).*", "$1").replaceAll("session\\d+", "").replace("\\", ""))
                .collect(Collectors.toList());
    }

    @Test
    public void agentRegistersTheDriverAndAppliesTheStoredSessionName() throws Exception {
        TestSupport hub = new TestSupport();
        useConfig(AUTOMATE);
        // Keyed by the int-narrowed thread id, as the program keys its maps.
        BrowserStackDriverMap.addToSessionNameMap((int) Thread.currentThread().getId(), "Login-works");

        // With the agent attached, creating the driver alone should register it and apply the
        // stored name.
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hubUrl")), new MutableCapabilities());

        // The same instance, not a copy, must be stored for this thread.
        assertSame(BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId()).getRemoteWebDriver(), driver);
        assertEquals(marks(hub), List.of("{\"action\":\"setSessionName\",\"arguments\":{\"name\":\"Login-works\"}}"));
    }

    @Test
    public void namesAndMarksEachTestsSessionAndReportsItsFailures() throws Exception {
        TestSupport hub = new TestSupport();
        BrowserStackConfig config = useConfig(AUTOMATE);
        File reports = Files.createTempDirectory("reports").toFile();
        System.setProperty("browserstackErrorReportsDirectory", reports.getPath());

        // Platform 1 is used so the failure event can be checked for OS X.
        runSuite(Cart.class, 1);

        String cart = "com.browserstack.fixtures.Cart-";
        // One session serves all four tests. Each test gets a name, an annotation and a status
        // update. The reason accumulates across failures, so showsTotal passes yet the session
        // stays failed with the earlier reason. The single DELETE is the driver's quit at the end.
        assertEquals(marks(hub), List.of(
                "{\"action\":\"setSessionName\",\"arguments\":{\"name\":\"" + cart + "addsItem\"}}",
                "{\"action\":\"annotate\",\"arguments\":{\"data\":\"passed\",\"level\":\"info\"}}",
                "PUT /automate/sessions/.json Basic dXNlcjprZXk= {\"reason\":\"\",\"status\":\"passed\"}",
                "{\"action\":\"setSessionName\",\"arguments\":{\"name\":\"" + cart + "removesItem\"}}",
                "{\"action\":\"annotate\",\"arguments\":{\"data\":\"failed - item still there\",\"level\":\"error\"}}",
                "PUT /automate/sessions/.json Basic dXNlcjprZXk= {\"reason\":\"item still there\",\"status\":\"failed\"}",
                "{\"action\":\"setSessionName\",\"arguments\":{\"name\":\"" + cart + "showsTotal\"}}",
                "{\"action\":\"annotate\",\"arguments\":{\"data\":\"passed\",\"level\":\"info\"}}",
                "PUT /automate/sessions/.json Basic dXNlcjprZXk= {\"reason\":\"item still there\",\"status\":\"failed\"}",
                "{\"action\":\"setSessionName\",\"arguments\":{\"name\":\"" + cart + "checksOut\"}}",
                "{\"action\":\"annotate\",\"arguments\":{\"data\":\"failed - java.lang.AssertionError\",\"level\":\"error\"}}",
                "PUT /automate/sessions/.json Basic dXNlcjprZXk= {\"reason\":\"item still there, java.lang.AssertionError\",\"status\":\"failed\"}",
                "DELETE /wd/hub/session/ null "));
        // Empty, since the failure details were cleared after being written.
        assertTrue(config.getExceptionDetails().isEmpty());
        // One report file: one process and one platform.
        assertEquals(reports.list().length, 1);

        FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false);
        String event = hub.sent("/sdk/v1/event").get(0);
        // Quotes are escaped twice because the failure map is JSON nested inside the event body.
        assertTrue(event.contains(cart + "removesItem\\\":\\\"item still there") && event.contains("OS X"), event);
        assertTrue(event.contains(cart + "checksOut\\\":\\\"java.lang.AssertionError"), event);
    }

    @Test
    public void testOpsSessionAnnotatesEachFinish() throws Exception {
        TestSupport hub = new TestSupport();
        useConfig(AUTOMATE + "testObservability: true\n");

        runSuite(Cart.class, 0);

        // One "ObservabilitySync:" annotation per test finish, four in all.
        assertEquals(hub.sent("ObservabilitySync:").size(), 4);
    }

    @Test
    public void cucumberUnpatchedAndDisabledRunsMarkNothing() throws Exception {
        TestSupport hub = new TestSupport();
        // Three runs that must not mark: cucumber-testng, automation switched off, and
        // browserstackEnabled set to false.
        useConfig(AUTOMATE + "framework: cucumber-testng\n");
        runSuite(Cart.class, 0);
        useConfig(AUTOMATE + "browserstackAutomation: false\n");
        runSuite(Cart.class, 0);
        useConfig(AUTOMATE);
        System.setProperty("browserstackEnabled", "false");
        runSuite(Cart.class, 0);

        // DELETE lines are left out because they are the driver's own quit command, not marking.
        assertEquals(marks(hub).stream().filter(mark -> !mark.startsWith("DELETE")).collect(Collectors.toList()), List.of());
    }
}
