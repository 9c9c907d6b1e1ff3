/*
 * Builds the JSON events for the test-reporting service from TestNG results and sends them over
 * HTTP. getTestOpsAuth starts one build per JVM through startBuild and keeps its jwt and build
 * hashed id in shared static state, guarded by the class lock. Callers pass that jwt to
 * requestToTestOpsV2. populateTestDataForBSTestOps turns a result into a test_run or hook_run
 * payload through runData and getResult. Before a test's start event, it sends the before-hooks
 * queued for the thread and platform. Async sends run on one daemon thread, so they leave in
 * submission order, and a shutdown hook waits up to 30 seconds for any still queued.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.testng.IInvokedMethod;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Builds and sends the test-reporting (TestOps) events.
 */
public class ObservabilityUtilityMethods {
    /**
     * Media type for every request body built here.
     */
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * jwt and build hashed id of this run's build, filled once by the first call of getTestOpsAuth.
     */
    private static ArrayList<String> testOpsAuth;
    /**
     * Async events go out one at a time, in the order they were sent, and are drained at JVM exit.
     */
    private static final ExecutorService asyncRequests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "browserstack-testops-events");
        // Daemon, so a pending queue never keeps the JVM alive by itself; the shutdown hook below
        // is what gives queued events time to finish.
        thread.setDaemon(true);
        return thread;
    });

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // shutdown refuses new submissions but lets queued ones run; events still waiting
            // after the 30-second wait may never be sent once the daemon thread dies with the JVM.
            asyncRequests.shutdown();
            try {
                asyncRequests.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
    }

    /**
     * Full printStackTrace text, causes included; used both for the failure field of events and
     * for debug logs, so callers must not pass null.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }

    /**
     * Always two entries, the jwt and the build hashed id; nulls outside a TestOps session or when
     * the build could not start.
     */
    public static synchronized ArrayList<String> getTestOpsAuth() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (config == null || !config.isTestOpsSession()) {
            // A fresh list per call, and testOpsAuth stays null, so a later call made inside a
            // TestOps session still starts its build.
            return new ArrayList<>(Arrays.asList(null, null));
        }
        if (testOpsAuth == null) {
            // Assigned before startBuild because startBuild writes into it; if the build fails the
            // entries stay null and, since the field is no longer null, no second build is
            // attempted in this JVM.
            testOpsAuth = new ArrayList<>(Arrays.asList(null, null));
            startBuild(config);
        }
        // Every caller gets the same shared list instance.
        return testOpsAuth;
    }

    private static void startBuild(BrowserStackConfig config) {
        JSONObject build = new JSONObject();
        build.put("name", config.getBuildNameYml());
        build.put("project_name", config.getCapabilities().get("projectName"));
        build.put("build_identifier", config.getBuildIdentifier());
        build.put("started_at", Instant.now().toString());
        JSONObject frameworkDetails = new JSONObject();
        frameworkDetails.put("frameworkName", "TestNG");
        frameworkDetails.put("frameworkVersion", config.getTestNGVersion());
        frameworkDetails.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        build.put("framework_details", frameworkDetails);
        Request request = new Request.Builder()
                .url(Constants.getObservabilityUrl() + "/api/v1/builds")
                .addHeader("Authorization", Credentials.basic(String.valueOf(config.getUserName()), String.valueOf(config.getAccessKey())))
                .post(RequestBody.create(JSON, build.toJSONString()))
                .build();
        // try-with-resources closes the response on every path.
        try (Response response = FunnelInstrumentation.getHttpClient(config.getProxySettings()).newCall(request).execute()) {
            String answer = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // A non-2xx answer is thrown so it takes the same path as network and parse
                // failures, with the code and body in the message.
                throw new IllegalStateException("HTTP " + response.code() + " " + answer);
            }
            // The cast fails for a non-object answer, which the catch below also handles.
            JSONObject buildDetails = (JSONObject) new JSONParser().parse(answer);
            testOpsAuth.set(0, (String) buildDetails.get("jwt"));
            testOpsAuth.set(1, (String) buildDetails.get("build_hashed_id"));
        } catch (Throwable e) {
            // The message is kept on the config, where mergeReporterFiles writes it as
            // globalException into each platform's error report.
            config.setGlobalExceptionMessage("Test reporting build could not start: " + e.getMessage());
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in starting build : " + getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * BEFORE_SUITE ... AFTER_GROUPS for a configuration method, null for a test.
     */
    public static String getHookTypeForMethod(ITestNGMethod method) {
        // Checked in this order and the first match wins; a plain test method matches none and
        // gets null.
        if (method.isBeforeSuiteConfiguration()) return "BEFORE_SUITE";
        if (method.isAfterSuiteConfiguration()) return "AFTER_SUITE";
        if (method.isBeforeTestConfiguration()) return "BEFORE_TEST";
        if (method.isAfterTestConfiguration()) return "AFTER_TEST";
        if (method.isBeforeClassConfiguration()) return "BEFORE_CLASS";
        if (method.isAfterClassConfiguration()) return "AFTER_CLASS";
        if (method.isBeforeMethodConfiguration()) return "BEFORE_METHOD";
        if (method.isAfterMethodConfiguration()) return "AFTER_METHOD";
        if (method.isBeforeGroupsConfiguration()) return "BEFORE_GROUPS";
        if (method.isAfterGroupsConfiguration()) return "AFTER_GROUPS";
        return null;
    }

    /**
     * Sends body to {observability}/{path} with the jwt as Bearer token; async ones on the
     * background thread. Failures are written to the debug log.
     */
    public static void requestToTestOpsV2(String method, String eventName, String jwt, String path, String body, Boolean async) {
        // The request is built inside the task, so for async sends config and proxy settings are
        // read when the task runs on the background thread, not when it is queued.
        Runnable send = () -> {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            Request request = new Request.Builder()
                    .url(Constants.getObservabilityUrl() + "/" + path)
                    .addHeader("Authorization", "Bearer " + jwt)
                    .method(method, body == null ? null : RequestBody.create(JSON, body))
                    .build();
            // A null config sends a null proxy setting to the client factory.
            try (Response response = FunnelInstrumentation.getHttpClient(config == null ? null : config.getProxySettings()).newCall(request).execute()) {
                // A refused event is only logged; it is neither retried nor thrown back to the
                // caller.
                if (!response.isSuccessful()) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] " + eventName + " answered HTTP " + response.code() + "\n", false, true);
                }
            } catch (Throwable e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in sending " + eventName + " : " + getStackTraceAsString(e) + "\n", false, true);
            }
        };
        // async is unboxed here, so it must not be null.
        if (async) {
            // The single-thread executor keeps events in submission order, so a hook reported
            // before a test start reaches the server first.
            asyncRequests.submit(send);
        } else {
            // Synchronous sends run on the caller's thread and block it until the response or the
            // failure.
            send.run();
        }
    }

    /**
     * {event_type, test_run|hook_run: {...}} for a test (method null) or a hook. A test's start
     * first reports the before-hooks kept for its thread and platform; a test's finish first
     * reports the start held back in a TestNG-Cucumber session.
     */
    public static JSONObject populateTestDataForBSTestOps(ITestResult result, ITestNGMethod method, String eventType) {
        // A non-null method marks a hook event; a test passes null and its method comes from the
        // result.
        boolean isHook = method != null;
        // Narrowed to int to match the keys of CurrentTestMap and the driver map.
        int threadId = (int) Thread.currentThread().getId();
        if (!isHook && eventType.equals("TestRunStarted")) {
            // Queued before-hooks are reported first, so their finished events enter the async
            // queue ahead of the start event the caller sends with this payload.
            reportBeforeHooks(threadId);
        } else if (!isHook && CurrentCucumberDataMap.cucumberBeforeTests.get() != null) {
            ITestResult cucumberStart = CurrentCucumberDataMap.cucumberBeforeTests.get();
            // Removed before the recursive call so the held start is sent once per thread; the
            // recursive call takes the first branch, so it also reports before-hooks.
            CurrentCucumberDataMap.cucumberBeforeTests.remove();
            requestToTestOpsV2("POST", "TestRunStarted", getTestOpsAuth().get(0), "api/v1/event", populateTestDataForBSTestOps(cucumberStart, null, "TestRunStarted").toJSONString(), Boolean.TRUE);
        }
        // The first call for a result stores a random uuid and later calls reuse it, so the
        // Started and Finished events of one run share a uuid; hooks and tests use different keys.
        String uuidAttribute = isHook ? "hookAnalyticsId" : "testAnalyticsId";
        if (result.getAttribute(uuidAttribute) == null) {
            result.setAttribute(uuidAttribute, UUID.randomUUID().toString());
        }
        ITestNGMethod runMethod = isHook ? method : result.getMethod();
        // Any type not ending in "Started" counts as finished. For example, "TestRunFinished" gets
        // the end time and the mapped status, while "TestRunStarted" gets a null finished_at and
        // "pending".
        boolean finished = !eventType.endsWith("Started");
        JSONObject run = runData(result.getAttribute(uuidAttribute).toString(), runMethod, result.getTestContext().getName(),
                result.getStartMillis(), finished ? result.getEndMillis() : null, finished ? getResult(result.getStatus()) : "pending");
        run.put("failure", result.getThrowable() == null ? null : getStackTraceAsString(result.getThrowable()));
        if (isHook) {
            run.put("hook_type", getHookTypeForMethod(method));
            // Links the hook to whatever CurrentTestMap holds for this thread, or null when
            // nothing is there.
            run.put("test_run_id", CurrentTestMap.getCurrentTestMap().get(threadId));
        }
        TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(threadId);
        JSONObject integrations = new JSONObject();
        // session_id is added only when this thread has a driver with a live session id; otherwise
        // integrations is an empty object.
        if (currentRemoteWebdriver != null && currentRemoteWebdriver.getRemoteWebDriver().getSessionId() != null) {
            integrations.put("session_id", currentRemoteWebdriver.getRemoteWebDriver().getSessionId().toString());
        }
        run.put("integrations", integrations);
        JSONObject data = new JSONObject();
        data.put("event_type", eventType);
        data.put(isHook ? "hook_run" : "test_run", run);
        return data;
    }

    private static void reportBeforeHooks(int threadId) {
        // Merges hooks queued under this thread id with those under the running platform index.
        // Insertion order is kept, and a hook queued under both keys is sent once. Both entries
        // are removed, so a later test start does not resend them.
        LinkedHashSet<IInvokedMethod> hooks = new LinkedHashSet<>(CurrentTestMap.removeFromBeforeHooksMap(threadId));
        hooks.addAll(CurrentTestMap.removeFromBeforeHooksMap(UtilityMethods.getRunningPlatformIndex()));
        for (IInvokedMethod hook : hooks) {
            // Reported as finished, since a test's before-hooks have already run when it starts.
            requestToTestOpsV2("POST", "HookRunFinished", getTestOpsAuth().get(0), "api/v1/event", populateTestDataForBSTestOps(hook.getTestResult(), hook.getTestMethod(), "HookRunFinished").toJSONString(), Boolean.TRUE);
        }
    }

    /**
     * A test that is not run because it is disabled, reported as skipped.
     */
    public static JSONObject reportDisabledTests(ITestContext context, ITestNGMethod method) {
        // No run timing exists for a disabled test, so its start and finish are both the current
        // time, and a random uuid stands in for a result attribute.
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        data.put("event_type", "TestRunSkipped");
        data.put("test_run", runData(UUID.randomUUID().toString(), method, context.getName(), now, now, "skipped"));
        return data;
    }

    /**
     * finishedAt is boxed so a started event can pass null; scopes become the test context name
     * and the class name, for example ["platform0", "com.browserstack.fixtures.Cart"].
     */
    private static JSONObject runData(String uuid, ITestNGMethod method, String testName, long startedAt, Long finishedAt, String result) {
        JSONObject run = new JSONObject();
        run.put("uuid", uuid);
        run.put("name", method.getMethodName());
        JSONArray scopes = new JSONArray();
        scopes.add(testName);
        scopes.add(method.getRealClass().getName());
        run.put("scopes", scopes);
        run.put("started_at", Instant.ofEpochMilli(startedAt).toString());
        run.put("finished_at", finishedAt == null ? null : Instant.ofEpochMilli(finishedAt).toString());
        run.put("result", result);
        run.put("framework", "TestNG");
        return run;
    }

    static String getResult(int status) {
        switch (status) {
            case ITestResult.SUCCESS:
                return "passed";
            case ITestResult.FAILURE:
                return "failed";
            case ITestResult.SKIP:
                return "skipped";
            default:
                // Any other status, such as ITestResult.STARTED, reports as pending.
                return "pending";
        }
    }
}
