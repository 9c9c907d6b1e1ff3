/*
 * Runs TestNG fixture suites against a local TestSupport collector, with a config that turns
 * automation off and observability on, and then reads back the recorded requests to check what
 * TestOps reporting sent. The helpers parse each recorded event body into JSON, pick out its test
 * or hook payload, and count events by type. The tests check event counts, the order of hook and
 * test events, which test each log belongs to, the held-start behaviour under cucumber, a refused
 * build, and configs that must send nothing. Each test creates its collector before configuring
 * and running, and then inspects only that collector's record.
 */
package com.browserstack.testNgListeners;

import static com.browserstack.TestSupport.runSuite;
import static com.browserstack.TestSupport.useConfig;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.browserstack.TestSupport;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.fixtures.Browse;
import com.browserstack.fixtures.Shop;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.testng.annotations.Test;

public class TestOpsReportingTest {
    /**
     * Base config shared by the tests; the cucumber test appends a framework line to it.
     */
    static final String TESTOPS = "userName: user\naccessKey: key\nbrowserstackAutomation: false\ntestObservability: true\n";

    /**
     * The collector's events in the order they arrived; each carries the build's jwt.
     */
    static List<JSONObject> events(TestSupport collector) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Every event request must carry the bearer token jwt-1, granted when the build was
        // created; the JSON body begins at the first brace after the request prefix.
        for (String line : collector.sent("/api/v1/event")) {
            assertTrue(line.startsWith("POST /api/v1/event Bearer jwt-1 "), line);
            events.add((JSONObject) new JSONParser().parse(line.substring(line.indexOf('{'))));
        }
        return events;
    }

    /**
     * Returns the payload under test_run, else under hook_run, and null when neither key is
     * present.
     */
    static JSONObject run(JSONObject event) {
        return (JSONObject) (event.containsKey("test_run") ? event.get("test_run") : event.get("hook_run"));
    }

    static long count(List<JSONObject> events, String eventType) {
        // An event with no event_type would throw here, because equals is called on that value.
        return events.stream().filter(event -> event.get("event_type").equals(eventType)).count();
    }

    @Test
    public void reportsTestsHooksDisabledTestsAndLogs() throws Exception {
        TestSupport collector = new TestSupport();
        useConfig(TESTOPS);
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // System.out is swapped so the fixture's printed output can be checked, and it is restored
        // in finally even if the suite throws.
        PrintStream originalOut = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            runSuite(Shop.class, 0, 1);
        } finally {
            System.setOut(originalOut);
        }

        assertTrue(console.toString().contains("bought one"));
        // The first request of all is the build creation, sent with Basic credentials; the events
        // come after it.
        assertTrue(collector.sent("").get(0).startsWith("POST /api/v1/builds Basic dXNlcjprZXk= "));
        List<JSONObject> events = events(collector);
        // There are 6 starts against 4 finished plus 4 skipped, which is 8, so at least two
        // skipped tests are reported without a start event.
        assertEquals(count(events, "TestRunStarted"), 6);
        assertEquals(count(events, "TestRunFinished"), 4);
        assertEquals(count(events, "TestRunSkipped"), 4);
        assertEquals(count(events, "HookRunStarted"), 12);
        assertEquals(count(events, "HookRunFinished"), 12);
        List<String> logs = new ArrayList<>();
        // Holds the uuid of the most recent TestRunStarted, so each log is expected to belong to
        // the test started last.
        String testRunUuid = null;
        for (int i = 0; i < events.size(); i++) {
            JSONObject event = events.get(i);
            String type = (String) event.get("event_type");
            if (type.equals("TestRunStarted")) {
                testRunUuid = (String) run(event).get("uuid");
            } else if (type.equals("LogCreated")) {
                JSONObject log = (JSONObject) ((List<?>) event.get("logs")).get(0);
                assertEquals(log.get("test_run_uuid"), testRunUuid);
                logs.add(log.get("level") + " " + log.get("message"));
            } else if (type.equals("HookRunFinished") && run(event).get("hook_type").equals("BEFORE_METHOD")) {
                // Reported as the next test starts, with that test's uuid.
                assertEquals(events.get(i + 1).get("event_type"), "TestRunStarted");
                // Reading i + 1 assumes a BEFORE_METHOD hook finish is never the last event.
                assertEquals(run(event).get("test_run_id"), run(events.get(i + 1)).get("uuid"));
            } else if (type.equals("TestRunFinished") && run(event).get("name").equals("pays")) {
                assertEquals(run(event).get("result"), "failed");
                assertTrue(run(event).get("failure").toString().contains("declined"));
            } else if (type.equals("TestRunSkipped")) {
                assertEquals(run(event).get("result"), "skipped");
            }
        }
        // The first four logs are the same buy-then-pay sequence, seen twice.
        assertEquals(logs.subList(0, 4), List.of("INFO bought one", "INFO paid by card", "INFO bought one", "INFO paid by card"));
    }

    @Test
    public void cucumberSessionSendsTheHeldStartJustBeforeTheFinish() throws Exception {
        TestSupport collector = new TestSupport();
        // Under cucumber-testng each start is held back and sent just before its finish.
        useConfig(TESTOPS + "framework: cucumber-testng\n");

        runSuite(Shop.class, 0);

        List<JSONObject> events = events(collector);
        assertEquals(count(events, "TestRunStarted"), 3);
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).get("event_type").equals("TestRunStarted")) {
                // Every TestRunStarted must be followed at once by an event carrying the same
                // uuid.
                assertEquals(run(events.get(i + 1)).get("uuid"), run(events.get(i)).get("uuid"));
            }
        }
    }

    @Test
    public void refusedBuildSendsNothingMoreAndFailsNoTest() throws Exception {
        TestSupport collector = new TestSupport();
        // The collector answers the build-creation request with HTTP 401.
        collector.buildStatus = 401;
        BrowserStackConfig config = useConfig(TESTOPS);
        Path debugLog = Path.of("log", "browserstack-debug.log");
        // The log's current size is recorded so that only what this run appends is searched; the
        // substring below casts that size to int.
        long debugLogSize = Files.exists(debugLog) ? Files.size(debugLog) : 0;

        // A status of 0 means the refused build did not fail the test run.
        assertEquals(runSuite(Browse.class, 0).getStatus(), 0);

        // Only the rejected build request was sent, and no events followed it.
        assertEquals(collector.sent("").size(), 1);
        assertTrue(config.getGlobalExceptionMessage().contains("HTTP 401"));
        assertTrue(Files.readString(debugLog).substring((int) debugLogSize).contains("Exception in starting build"));
    }

    @Test
    public void nothingIsSentOutsideATestOpsSession() throws Exception {
        TestSupport collector = new TestSupport();
        useConfig("browserstackAutomation: false\n");
        runSuite(Shop.class, 0);
        // A null config is also checked, alongside a config with observability left out.
        useConfig(null);
        runSuite(Shop.class, 0);

        assertEquals(collector.sent(""), List.of());
    }
}
