/*
 * Per-test TestNG listener. It links each test to the remote driver registered for its thread and
 * reports outcomes to three places: the remote session (name, pass/fail status, annotations),
 * accessibility scans, and observability events. Shared state lives in maps keyed by the thread ID
 * cast to int. BrowserStackDriverMap holds session names and the current driver; CurrentTestMap
 * holds the testAnalyticsId created in onTestStart. onFinish quits the thread's driver and reports
 * disabled tests as skipped. Frameworks whose name contains "cucumber" are left out of session
 * naming, status updates and scan end. Errors are caught in each callback and are either logged or
 * ignored.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.AutomationUtils;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class TmpSuiteListener implements ITestListener {
    /**
     * Read once at construction. The enable guard in each callback lets a null config through as
     * "listeners enabled".
     */
    private BrowserStackConfig config = BrowserStackConfig.getInstance();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * Cached at construction. When true, Selenium annotations, the status REST call and the driver
     * quit are skipped.
     */
    private boolean isPlaywright = UtilityMethods.isPlaywright();

    public TmpSuiteListener()
    {
    }

    @Override
    public void onStart(ITestContext iTestContext) {
		try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            // Uses the same "<xml test name>@<platform>" thread-name format that onTestStart
            // applies, so the name stays consistent across callbacks.
            Thread.currentThread().setName(iTestContext.getCurrentXmlTest().getName()+"@"+iTestContext.getCurrentXmlTest().getParameter("platform"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onTestStart(ITestResult result) {
        try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            // The session name is "<fully qualified class>-<method>", e.g.
            // "com.app.LoginTest-validLogin". onTestFailure builds the same string as its
            // exception-detail key.
            String sessionName = result.getTestClass().getName() + "-" + result.getMethod().getMethodName();

            if((config.getFramework() == null || !config.getFramework().contains("cucumber"))) {
                // Stored by thread ID, and only for non-cucumber frameworks.
                BrowserStackDriverMap.addToSessionNameMap((int)(Thread.currentThread().getId()),sessionName);
            }
            TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)(Thread.currentThread().getId()));
            // When patching is on and a driver is already open on this thread, the name is also
            // set on that driver directly.
            if(this.config.shouldPatch() && currentRemoteWebdriver != null && currentRemoteWebdriver.getRemoteWebDriver() != null && (config.getFramework() == null || !config.getFramework().contains("cucumber"))) {
                currentRemoteWebdriver.setSessionName(sessionName);
            }
            Thread.currentThread().setName(result.getTestClass().getXmlTest().getName()+"@"+result.getTestClass().getXmlTest().getParameter("platform"));
			try {
			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
			// An analytics ID is created only with an active session and both auth entries
			// present. For supported TestNG-cucumber sessions the result is parked in
			// cucumberBeforeTests instead of posting TestRunStarted.
			if(this.config != null && this.config.isTestOpsSession() && testOpsAuth.get(0) != null && testOpsAuth.get(1) != null) {
            result.setAttribute("testAnalyticsId",UUID.randomUUID().toString());
            CurrentTestMap.addToCurrentTestMap((int) (Thread.currentThread().getId()),result.getAttribute("testAnalyticsId").toString());
			if(this.config.isOBSSupportedTestNGCucumberSession())
                CurrentCucumberDataMap.cucumberBeforeTests.set(result);
			else
				ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunStarted", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunStarted").toJSONString(), Boolean.TRUE);
			}
			} catch(Throwable e) {
             LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for Test Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
			}
            // The scan start has its own try, so a failure is logged at error level instead of
            // vanishing in the outer catch. It receives a null driver when none is registered for
            // the thread.
            try {
                if(config != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config))
                    AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(result, currentRemoteWebdriver != null ? currentRemoteWebdriver.getRemoteWebDriver() : null, config);
            }
            catch(Throwable t){
                logger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s",t.toString()));
            }
        }
        catch(Exception e){}
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)(Thread.currentThread().getId()));
            // Only a SUCCESS result updates the remote session. A failed annotation is ignored.
            // The status becomes passed only if nothing set it first, so an earlier "failed" on
            // the same session is kept.
            if (result.getStatus() == ITestResult.SUCCESS) {
                if (this.config.shouldPatch() && currentRemoteWebdriver != null && currentRemoteWebdriver.getRemoteWebDriver() != null && (config.getFramework() == null || !config.getFramework().contains("cucumber"))) {
                    try {
                        if(!isPlaywright && this.config != null && this.config.shouldPatch())
                            AutomationUtils.seleniumAnnotate(this.config,"passed","info",currentRemoteWebdriver);
                    } catch(Throwable t) {
                    }
                    if (currentRemoteWebdriver.getSessionStatus() == null) {
                        currentRemoteWebdriver.setSessionStatus("passed");
                    }
                    // The status REST call goes after the status is set, so it carries the final
                    // value.
                    if(!isPlaywright) AutomationUtils.seleniumStatusRestApi(currentRemoteWebdriver);
                }
            }

            // Scan end runs for non-cucumber runs whatever the status, with a null driver if none
            // is registered.
            if(this.config != null && (this.config.getFramework() == null || !this.config.getFramework().contains("cucumber"))) {
                AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(this.config, result, currentRemoteWebdriver != null ? currentRemoteWebdriver.getRemoteWebDriver() : null);
            }			
			try {
			// The event is named TestRunSuccess, but its payload is built as TestRunFinished. For
			// non-Playwright runs a debug annotation "ObservabilitySync:<current epoch millis>"
			// follows on the session.
			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
			if(this.config == null || !this.config.isTestOpsSession())
				return;
			if(testOpsAuth.get(0) == null || testOpsAuth.get(1) == null)
				return;
			ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunSuccess", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunFinished").toJSONString(), Boolean.TRUE);
			if(isPlaywright)	return;
			AutomationUtils.seleniumAnnotate(this.config,"ObservabilitySync:"+System.currentTimeMillis(),"debug",currentRemoteWebdriver);
			} catch(Throwable e) {
             LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for Test Success : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
			}
        } catch(Throwable t){
		}
    }

    @Override
    public void onTestFailure(ITestResult result) {
        try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            try {
                // Failures are recorded per platform in config.getExceptionDetails(), keyed by the
                // platform number and then by "<class>-<method>". A missing or non-numeric
                // platform parameter throws NumberFormatException, which is swallowed, so nothing
                // is recorded.
                if (this.config.shouldPatch() && (config.getFramework() == null || !config.getFramework().contains("cucumber"))) {
                    String fullClassName = result.getTestClass().getName();
                    String fullTestMethodName = fullClassName + "-" + result.getMethod().getMethodName();
                    Integer platformNumber = Integer.valueOf(result.getTestClass().getXmlTest().getParameter("platform"));
                    HashMap<String, String> platformExceptions = config.getExceptionDetails().get(platformNumber);
                    if(platformExceptions == null) {
                        platformExceptions = new HashMap<>();
                    }
                    // When getMessage() is null, the throwable's toString() is used. Newlines
                    // become spaces, so "expected [1]\nbut found [2]" is stored as "expected [1]
                    // but found [2]".
                    platformExceptions.put(fullTestMethodName,Objects.toString(result.getThrowable().getMessage(), result.getThrowable().toString()).replaceAll("\n", " "));
                    // Written back because the inner map may be newly created above.
                    config.getExceptionDetails().put(platformNumber,platformExceptions);
                }
            } catch (Exception e) {
            }
            TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)(Thread.currentThread().getId()));
            if (result.getStatus() == ITestResult.FAILURE) {
                if (this.config.shouldPatch() && currentRemoteWebdriver != null && currentRemoteWebdriver.getRemoteWebDriver() != null && (config.getFramework() == null || !config.getFramework().contains("cucumber"))) {
                    // The reason is appended to the session's error messages and the status is
                    // forced to failed, overriding any earlier passed. The annotation reads
                    // "failed - <reason>" at error level.
                    String reason = Objects.toString(result.getThrowable().getMessage(), result.getThrowable().toString()).replaceAll("\n", " ");
					String statusString = "failed - " + reason;
                    currentRemoteWebdriver.addSessionErrorMessage(reason);
                    currentRemoteWebdriver.setSessionStatus("failed");
                    try {
                        if(!isPlaywright && this.config != null && this.config.shouldPatch())
                            AutomationUtils.seleniumAnnotate(this.config,statusString,"error",currentRemoteWebdriver);
                    } catch(Throwable t) {

                    }
                    if(!isPlaywright) AutomationUtils.seleniumStatusRestApi(currentRemoteWebdriver);
                }
            }

            if(this.config != null && (this.config.getFramework() == null || !this.config.getFramework().contains("cucumber"))) {
                AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(this.config, result, currentRemoteWebdriver != null ? currentRemoteWebdriver.getRemoteWebDriver() : null);
            }
			try {
			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
			if(this.config == null || !this.config.isTestOpsSession())
				return;
			if(testOpsAuth.get(0) == null || testOpsAuth.get(1) == null)
				return;
			// The event is named TestRunFailed, with a payload built as TestRunFinished. The sync
			// annotation mirrors onTestSuccess.
			ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunFailed", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunFinished").toJSONString(), Boolean.TRUE);
			if(isPlaywright)	return;
			AutomationUtils.seleniumAnnotate(this.config,"ObservabilitySync:"+System.currentTimeMillis(),"debug",currentRemoteWebdriver);
			} catch(Throwable e) {
             LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for Test Failure : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
			}
        } catch(Throwable t) {
		}
	}

    @Override
    public void onFinish(ITestContext context) {
		try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            try{
                // The thread's driver is quit except under Playwright. Errors are ignored, so
                // disabled-test reporting below still runs.
                TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)(Thread.currentThread().getId()));
                if(!isPlaywright && currentRemoteWebdriver != null){
                    currentRemoteWebdriver.quitWebDriver();
                }
            }catch (Exception e){

            }

			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
            if(this.config == null || !this.config.isTestOpsSession())
				return;
			if(testOpsAuth.get(0) == null || testOpsAuth.get(1) == null)
				return;
                // Excluded methods that are tests and have enabled=false are each posted as
                // TestRunSkipped via reportDisabledTests. Each post has its own try, so one
                // failure does not stop the rest.
                context.getExcludedMethods().stream().filter(ITestNGMethod::isTest).filter(method -> !method.getEnabled()).forEach(method -> {
                    try {
                        ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunSkipped", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.reportDisabledTests(context, method).toJSONString(), Boolean.TRUE);
                    } catch (Exception e) {
                    }
                });
        } catch(Exception e) {
           LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for Test Disabled : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
        }
	}

    @Override
    public void onTestSkipped(ITestResult result) {
		try {
            if(!UtilityMethods.getBrowserstackEnabled()) return;
            if(this.config != null && !this.config.enableTestNGListeners())
				return;
            // The driver is looked up only for the sync annotation. A skipped test changes no
            // session status and ends no accessibility scan, unlike success and failure.
            TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int)(Thread.currentThread().getId()));

			try {
			ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
			if(this.config == null || !this.config.isTestOpsSession())
				return;
			if(testOpsAuth.get(0) == null || testOpsAuth.get(1) == null)
				return;
			// Payload type and event name are both TestRunSkipped. The return statements in this
			// block end the whole callback, since nothing follows it.
			ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunSkipped", testOpsAuth.get(0), "api/v1/event", ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunSkipped").toJSONString(), Boolean.TRUE);
			if(isPlaywright)	return;
			AutomationUtils.seleniumAnnotate(this.config,"ObservabilitySync:"+System.currentTimeMillis(),"debug",currentRemoteWebdriver);
			} catch(Throwable e) {
             LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in populating data for Test Skipped : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",false,true);
			}
        } catch(Throwable e) {
		}
    }
}
