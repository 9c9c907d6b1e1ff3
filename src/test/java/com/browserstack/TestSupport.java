/*
 * Stands in for the remote hub, the reporting collector, the REST API and the snapshot server
 * during tests. Each instance starts a MockWebServer and points the program's URL properties at
 * it, so every outgoing call lands in dispatch, which records it as a line in sent and answers
 * with canned JSON. useConfig uses reflection to replace the BrowserStackConfig singleton and
 * clear static state, giving every test a fresh run. installAgent attaches the agent once per JVM,
 * and runSuite builds the suite in code. After a run, tests call sent(String), which waits for
 * async traffic to settle before filtering.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.ObservabilityUtilityMethods;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.bytebuddy.agent.ByteBuddyAgent;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.testng.TestNG;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;
import org.yaml.snakeyaml.Yaml;

/**
 * A loopback hub, collector, REST API and snapshot server that records what it is sent, a way
 * to install a browserstack.yml, and a TestNG run of a fixture class as a user's suite.
 */
public class TestSupport extends Dispatcher {
    /**
     * Guards premain so it runs once per JVM even when several test classes ask for the agent.
     */
    private static boolean agentInstalled = false;
    /**
     * Synchronized because dispatch runs on server threads while tests read the list.
     */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    public final MockWebServer server = new MockWebServer();
    /**
     * Public so a test can set a non-2xx status, which makes startBuild fail.
     */
    public int buildStatus = 200;

    public TestSupport() throws Exception {
        server.setDispatcher(this);
        server.start();
        String url = server.url("").toString().replaceAll("/$", "");
        // System properties are JVM-wide, so the most recently built instance receives all traffic
        // and earlier servers get nothing more.
        System.setProperty("browserstackApiUrl", url);
        System.setProperty("browserstackObservabilityUrl", url);
        System.setProperty("PERCY_SERVER_ADDRESS", url);
        System.setProperty("hubUrl", url + "/wd/hub");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/json");
        // One line per request: method, path, Authorization and body. A missing header prints as
        // "null", giving lines such as "DELETE /wd/hub/session/session2 null ".
        sent.add(request.getRequestLine().replace(" HTTP/1.1", "") + " " + request.getHeader("Authorization") + " " + request.getUtf8Body());
        if (request.getPath().equals("/wd/hub/session")) {
            // The session id is built from the request count, so sessions get distinct ids;
            // marks() strips them with the pattern session\d+.
            return response.setBody("{\"value\":{\"sessionId\":\"session" + sent.size() + "\",\"capabilities\":{}}}");
        }
        if (request.getPath().equals("/api/v1/builds")) {
            // The body is always the same, but with a non-2xx status startBuild throws before
            // parsing it.
            return response.setResponseCode(buildStatus).setBody("{\"jwt\":\"jwt-1\",\"build_hashed_id\":\"build-1\"}");
        }
        return response.setBody(request.getPath().endsWith("/url") ? "{\"value\":\"http://shop.test/\"}" : "{\"value\":null}");
    }

    /**
     * What was sent, once nothing more has arrived for half a second.
     */
    public List<String> sent(String containing) throws InterruptedException {
        // size starts at -1, so there is at least one 500 ms wait. The loop stops once the count
        // is unchanged across a wait, or after 20 waits, about ten seconds.
        for (int size = -1, waited = 0; size != sent.size() && waited < 20; waited++) {
            size = sent.size();
            Thread.sleep(500);
        }
        // Iterating a synchronized list, including streaming it, needs its lock held against
        // concurrent adds.
        synchronized (sent) {
            return sent.stream().filter(line -> line.contains(containing)).collect(Collectors.toList());
        }
    }

    /**
     * Installs browserstack.yml text as the program's config, with the run's state cleared.
     */
    public static BrowserStackConfig useConfig(String yaml) throws Exception {
        Constructor<BrowserStackConfig> constructor = BrowserStackConfig.class.getDeclaredConstructor(Map.class);
        constructor.setAccessible(true);
        // A null yaml installs a null config, the case the program treats as having no
        // configuration.
        BrowserStackConfig config = yaml == null ? null : constructor.newInstance((Map<String, Object>) new Yaml().load(yaml));
        setStatic(BrowserStackConfig.class, "instance", config);
        setStatic(BrowserStackConfig.class, "loaded", true);
        // Reset so the next getTestOpsAuth starts a build against the current server instead of
        // reusing an earlier run's jwt.
        setStatic(ObservabilityUtilityMethods.class, "testOpsAuth", null);
        FunnelInstrumentation.setBrowserStackConfig(config);
        BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().clear();
        BrowserStackDriverMap.getSessionNameMap().clear();
        CurrentTestMap.getCurrentTestMap().clear();
        CurrentTestMap.getCurrentHookMap().clear();
        return config;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields are set here, hence the null receiver.
        field.set(null, value);
    }

    /**
     * Attaches the agent to this JVM, as -javaagent does.
     */
    public static synchronized void installAgent() {
        if (!agentInstalled) {
            // ByteBuddyAgent.install returns the running JVM's Instrumentation, passed as premain
            // would receive it, with no agent arguments.
            JavaAgent.premain(null, ByteBuddyAgent.install());
            agentInstalled = true;
        }
    }

    /**
     * Runs the fixture in one &lt;test&gt; per platform index, with the listeners TestNG finds in
     * the jar's service file; System.out and System.err are restored afterwards.
     */
    public static TestNG runSuite(Class<?> fixture, int... platforms) {
        // Kept because the run may replace the standard streams, and they are put back after it.
        PrintStream out = System.out;
        PrintStream err = System.err;
        XmlSuite suite = new XmlSuite();
        suite.setName("suite");
        for (int platform : platforms) {
            XmlTest test = new XmlTest(suite);
            // The test name becomes the context name, the first scope of reporting events, for
            // example "platform0".
            test.setName("platform" + platform);
            test.setParameters(new HashMap<>(Map.of("platform", String.valueOf(platform))));
            test.setXmlClasses(new ArrayList<>(Arrays.asList(new XmlClass(fixture))));
        }
        // false turns off TestNG's default reporters, so only the service-file listeners take
        // part.
        TestNG testng = new TestNG(false);
        testng.setXmlSuites(new ArrayList<>(Arrays.asList(suite)));
        testng.run();
        System.setOut(out);
        System.setErr(err);
        return testng;
    }
}
