/*
 * Calls FunnelInstrumentation.sendSDKEvent against a TestSupport server and checks the usage event
 * posted to /sdk/v1/event, the crash report posted to /api/v1/analytics, and the merging of
 * per-platform failure reports from a directory. It also checks that requests are routed through a
 * configured proxy and that getProducts derives its product list from the config. Per-platform
 * failures are seeded either through config.getExceptionDetails, keyed by platform index, or
 * through JSON files in the directory named by a system property.
 */
package com.browserstack.utils;

import static com.browserstack.TestSupport.useConfig;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.browserstack.TestSupport;
import com.browserstack.config.BrowserStackConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class FunnelInstrumentationTest {
    /**
     * Two platforms: index 0 is Windows and index 1 is OS X.
     */
    static final String TWO_PLATFORMS = "userName: user\naccessKey: key\nbuildName: nightly\n"
            + "platforms:\n  - {os: Windows, osVersion: '11', browserName: chrome}\n  - {os: OS X, browserName: safari, browserVersion: '17'}\n";

    @AfterMethod
    public void clearReportsDirectory() {
        // Clears the reports-directory property after each test so one test's directory does not
        // carry into the next.
        System.clearProperty("browserstackErrorReportsDirectory");
    }

    @Test
    public void usageEventCarriesProductsDependenciesAndPlatformFailures() throws Exception {
        TestSupport services = new TestSupport();
        BrowserStackConfig config = useConfig(TWO_PLATFORMS);
        config.getExceptionDetails().put(1, new HashMap<>(Map.of("shop.CartTest-opensCart", "not on the cart page")));

        FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false);

        String event = services.sent("/sdk/v1/event").get(0);
        assertTrue(event.startsWith("POST /sdk/v1/event Basic dXNlcjprZXk="), event);
        assertTrue(event.contains("\"product\":\"[automate]\""), event);
        // The dependency versions are matched as literal strings.
        assertTrue(event.contains("\"detectedDependencies\":\"testng:7.12.0, selenium:4.53.0\""), event);
        assertTrue(event.contains("\"buildName\":\"nightly\""), event);
        // Platform details are embedded as a JSON string inside the event, which is why the quotes
        // are escaped.
        assertTrue(event.contains("\\\"tests\\\":{\\\"shop.CartTest-opensCart\\\":\\\"not on the cart page\\\"}"), event);
        assertTrue(event.contains("\\\"os\\\":\\\"OS X\\\"") && !event.contains("Windows"), event);
    }

    @Test
    public void crashReportGoesToTheCollector() throws Exception {
        TestSupport services = new TestSupport();
        useConfig(TWO_PLATFORMS);

        // With the flag set to true, the message goes to the analytics endpoint as the stacktrace.
        FunnelInstrumentation.sendSDKEvent("java.lang.IllegalStateException: boom", true);

        String report = services.sent("/api/v1/analytics").get(0);
        assertTrue(report.contains("\"stacktrace\":\"java.lang.IllegalStateException: boom\""), report);
        assertTrue(report.contains("\"buildNameYml\":\"nightly\""), report);
    }

    @Test
    public void reportsDirectoryKeepsOnlyReportsWithTests() throws Exception {
        TestSupport services = new TestSupport();
        useConfig(TWO_PLATFORMS);
        Path reports = Files.createTempDirectory("reports");
        // a.json has a failed test, b.json has no tests but has a global exception, and c.json has
        // neither.
        Files.writeString(reports.resolve("a.json"), "{\"os\":\"Windows\",\"tests\":{\"shop.CartTest-pays\":\"declined\"},\"globalException\":\"\"}");
        Files.writeString(reports.resolve("b.json"), "{\"os\":\"OS X\",\"tests\":{},\"globalException\":\"collector refused the build\"}");
        Files.writeString(reports.resolve("c.json"), "{\"os\":\"Linux\",\"tests\":{}}");
        System.setProperty("browserstackErrorReportsDirectory", reports.toString());

        FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false);

        String event = services.sent("/sdk/v1/event").get(0);
        // a's failure appears and b's platform entry does not, yet b's globalException still
        // reaches the top level of the event.
        assertTrue(event.contains("\\\"tests\\\":{\\\"shop.CartTest-pays\\\":\\\"declined\\\"}") && !event.contains("OS X"), event);
        assertTrue(event.contains("\"globalException\":\"collector refused the build\""), event);
    }

    @Test
    public void eventGoesThroughTheConfiguredProxy() throws Exception {
        TestSupport proxy = new TestSupport();
        // The proxy is a TestSupport server, and the API host is under .invalid, so the request
        // can arrive only through the proxy.
        useConfig(TWO_PLATFORMS + "proxyHost: 127.0.0.1\nproxyPort: " + proxy.server.getPort() + "\n");
        System.setProperty("browserstackApiUrl", "http://api.example.invalid");

        FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false);

        List<String> sent = proxy.sent("event");
        assertEquals(sent.size(), 1);
        // A proxied request line carries the absolute target URL.
        assertTrue(sent.get(0).startsWith("POST http://api.example.invalid/sdk/v1/event "), sent.get(0));
    }

    @Test
    public void productsFollowTheSessionKinds() throws Exception {
        // With automation off, only observability is reported.
        assertEquals(FunnelInstrumentation.getProducts(useConfig("testObservability: true\nbrowserstackAutomation: false\n")), new String[]{"observability"});
        // Observability is added to automate by default.
        assertEquals(FunnelInstrumentation.getProducts(useConfig("testObservability: true\n")), new String[]{"automate", "observability"});
        // An app entry replaces automate with app-automate.
        assertEquals(FunnelInstrumentation.getProducts(useConfig("testObservability: true\napp: bs://app\n")), new String[]{"app-automate", "observability"});
        assertEquals(FunnelInstrumentation.getProducts(useConfig("app: bs://app\n")), new String[]{"app-automate"});
        // With framework junit, observability is dropped even when it is enabled.
        assertEquals(FunnelInstrumentation.getProducts(useConfig("testObservability: true\nframework: junit\n")), new String[]{"automate"});
    }
}
