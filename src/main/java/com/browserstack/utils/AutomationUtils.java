/*
 * Reports on a remote session in two ways. Annotations go through the driver as
 * browserstack_executor commands. The final status goes as an authenticated PUT to the REST API,
 * sent through a client built from the proxy settings in browserstack.yml.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.HashMap;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.slf4j.Logger;

/**
 * Marks remote sessions: annotations through the driver, the status through the REST API.
 */
public class AutomationUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AutomationUtils.class);

    /**
     * Adds an annotation to the session of a patched driver.
     */
    public static void seleniumAnnotate(BrowserStackConfig config, String data, String level, TestNgCurrentRemoteWebdriver currentRemoteWebdriver) {
        // Unpatched sessions, and calls without a driver, get no annotation.
        if (!config.shouldPatch() || currentRemoteWebdriver == null || currentRemoteWebdriver.getRemoteWebDriver() == null) {
            return;
        }
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("data", data);
        arguments.put("level", level);
        TestNgCurrentRemoteWebdriver.executeCommand(currentRemoteWebdriver.getRemoteWebDriver(), "annotate", arguments);
    }

    /**
     * Sets the session's status, with its error messages as the reason. Failures are logged.
     */
    public static void seleniumStatusRestApi(TestNgCurrentRemoteWebdriver currentRemoteWebdriver) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            // An app key in browserstack.yml selects the app-automate path.
            String product = config.getAppOptions() != null ? "app-automate" : "automate";
            JSONObject body = new JSONObject();
            body.put("status", currentRemoteWebdriver.getSessionStatus());
            // For example, messages ["a", "b"] give the reason "a, b", and no messages give an
            // empty reason.
            body.put("reason", String.join(", ", currentRemoteWebdriver.getSessionErrorMessages()));
            Request request = new Request.Builder()
                    .url(String.format("%s/%s/sessions/%s.json", Constants.getApiUrl(), product, currentRemoteWebdriver.getRemoteWebDriver().getSessionId()))
                    .addHeader("Authorization", Credentials.basic(String.valueOf(config.getUserName()), String.valueOf(config.getAccessKey())))
                    .put(RequestBody.create(MediaType.parse("application/json"), body.toJSONString()))
                    .build();
            try (Response response = FunnelInstrumentation.getHttpClient(config.getProxySettings()).newCall(request).execute()) {
                logger.debug("Session status response - {}", response.code());
            }
        } catch (Throwable e) {
            // Everything above, including a null config, is caught here, so this method never
            // throws.
            logger.debug("Session status request failed - {}", e.toString());
        }
    }
}
