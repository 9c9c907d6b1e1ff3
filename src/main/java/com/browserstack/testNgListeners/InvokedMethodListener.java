/*
 * Runs around every TestNG method invocation. It sends hook start and finish events for
 * configuration methods and group hooks, and after other methods it can trigger an automatic
 * visual capture. beforeInvocation tags the result with a fresh hookAnalyticsId and records it in
 * CurrentTestMap under the thread ID. afterInvocation removes that entry, then either posts
 * HookRunFinished or, for BEFORE hooks, stores the method in the before-hooks map. Both callbacks
 * catch Throwable and log it, so listener errors do not propagate into the test run.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class InvokedMethodListener implements IInvokedMethodListener{
    /**
     * Fetched once when the listener is built and may be null. The enable guards treat null as
     * "listeners enabled", and later checks reject it before any event is sent.
     */
    private BrowserStackConfig config = BrowserStackConfig.getInstance();

    public InvokedMethodListener() {
    }

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult result) {
        try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            // The thread is renamed to "<method>@<platform parameter>". For example, method login
            // under an XML test with platform=2 gives "login@2", and a missing parameter gives
            // "login@null".
            Thread.currentThread().setName(method.getTestMethod().getMethodName()+"@"+ result.getTestClass().getXmlTest().getParameter("platform"));
			// Both auth entries must be non-null before any event is sent. Only entry 0 is passed
			// to the request call.
			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
            ITestResult testResult = method.getTestResult();
            ITestNGMethod testMethod = method.getTestMethod();
            String hookType = ObservabilityUtilityMethods.getHookTypeForMethod(testMethod);
            if(this.config == null || !this.config.isTestOpsSession())
				return;
			if(testOpsAuth.get(0) == null || testOpsAuth.get(1) == null)
				return;
			// Only configuration methods, or hooks whose type contains GROUPS, produce hook events
			// here. Plain test methods fall through and send nothing from this listener.
			if(method.isConfigurationMethod() || (hookType != null && hookType.contains("GROUPS"))) {
                testResult.setAttribute("hookAnalyticsId",UUID.randomUUID().toString());
                // The key is the thread ID cast to int. afterInvocation removes the entry using
                // the current thread's ID, so both callbacks must run on the same thread.
                CurrentTestMap.addToCurrentHookMap((int) (Thread.currentThread().getId()),testResult.getAttribute("hookAnalyticsId").toString());
				ObservabilityUtilityMethods.requestToTestOpsV2("POST", "HookRunStarted", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(testResult, testMethod, "HookRunStarted").toJSONString(), Boolean.TRUE);
			}
        } catch (Throwable e) {
          LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for method started : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult result) {
		try {
			if(!UtilityMethods.getBrowserstackEnabled()) return;
			if(this.config != null && !this.config.enableTestNGListeners())
				return;
			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
            ITestResult testResult = method.getTestResult();
            ITestNGMethod testMethod = method.getTestMethod();
			String hookType = ObservabilityUtilityMethods.getHookTypeForMethod(testMethod);
			String methodName = testMethod.getMethodName();
			// The capture runs before the observability-session check, so it happens even without
			// a session. It covers every non-cucumber method except those named setUp or tearDown,
			// configuration methods included.
			if(this.config != null && (this.config.getFramework() == null || !this.config.getFramework().contains("cucumber"))) {
				if(this.config.getPercy() && this.config.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
					if(!methodName.equals("tearDown") && !methodName.equals("setUp")) {
						PercyUtils.autoCapturePercy("testcase");
					}
				}
			}
            if(this.config == null || !this.config.isTestOpsSession())
				return;
			if(testOpsAuth.get(0) == null || testOpsAuth.get(1) == null)
				return;
			if(method.isConfigurationMethod() || (hookType != null && hookType.contains("GROUPS"))) {
                // The per-thread hook ID is cleared for both BEFORE and AFTER hooks.
                CurrentTestMap.removeFromCurrentHookMap((int)(Thread.currentThread().getId()));
				// BEFORE hooks post no finish event here. The method is stored under the thread
				// ID, and also under the running platform index for supported TestNG-cucumber
				// sessions or BEFORE_SUITE hooks.
				if(hookType != null && hookType.contains("BEFORE")) {
					CurrentTestMap.addToBeforeHooksMap((int)(Thread.currentThread().getId()), method);
					if(this.config.isOBSSupportedTestNGCucumberSession() || hookType.equals("BEFORE_SUITE")) {
						CurrentTestMap.addToBeforeHooksMap(UtilityMethods.getRunningPlatformIndex(), method);
					}
				} else {
					ObservabilityUtilityMethods.requestToTestOpsV2("POST", "HookRunFinished", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(testResult, testMethod, "HookRunFinished").toJSONString(), Boolean.TRUE);
				}
			}
		} catch (Throwable e) {
          LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for method finished : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
		}
	}
	
}
