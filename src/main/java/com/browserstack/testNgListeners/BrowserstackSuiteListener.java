/*
 * Suite-level TestNG hook. At suite start it wraps System.out and System.err in LogReportingAPI
 * streams, but only when the integration is enabled, listeners are not switched off and an
 * observability session is active. At suite finish it merges the reporter files.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.PrintStream;
import java.time.Instant;

import org.testng.ISuite;
import org.testng.ISuiteListener;

public class BrowserstackSuiteListener implements ISuiteListener{

    @Override
    public void onStart(ISuite suite) {
        if(!UtilityMethods.getBrowserstackEnabled()) return;
		BrowserStackConfig config = BrowserStackConfig.getInstance();
		// A null config does not exit here. Only a config with listeners explicitly disabled does;
		// the null case is rejected inside the try below.
		if(config != null && !config.enableTestNGListeners())
			return;
		try {
            if(config == null || !config.isTestOpsSession())
				return;
            // Each wrapper is handed the stream it replaces. Its second argument is FALSE for the
            // stdout wrapper and TRUE for the stderr one.
            PrintStream originalOut = System.out;
            PrintStream originalErr = System.err;
            PrintStream stdoutStream = new LogReportingAPI(originalOut,Boolean.FALSE);
            System.setOut(stdoutStream);
            PrintStream stderrStream = new LogReportingAPI(originalErr,Boolean.TRUE);
            System.setErr(stderrStream);
        } catch(Throwable t) {
			LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "]" + "[ OBSERVABILITY ] " + "Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n",false,true);
        }
	}

	@Override
	public void onFinish(ISuite suite) {
		try {
			if(!UtilityMethods.getBrowserstackEnabled()) return;
			BrowserStackConfig config = BrowserStackConfig.getInstance();
			if(config != null && !config.enableTestNGListeners())
				return;
			// Any Exception from merging is swallowed, so it never reaches TestNG.
			UtilityMethods.mergeReporterFiles(true);
		} catch(Exception e) {
		}
	}
}
