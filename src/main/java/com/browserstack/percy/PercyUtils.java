/*
 * Sends the current page of the calling thread's driver to the snapshot server at
 * PERCY_SERVER_ADDRESS. The thread id finds the driver in BrowserStackDriverMap, and a healthcheck
 * call must succeed before anything is uploaded. The proxy settings from browserstack.yml are
 * passed to FunnelInstrumentation.getHttpClient for both calls.
 */
package com.browserstack.percy;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.FunnelInstrumentation;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;

/**
 * Visual snapshots through the local snapshot server at PERCY_SERVER_ADDRESS.
 */
public class PercyUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyUtils.class);

    /**
     * When the snapshot server answers its healthcheck, posts the page of the thread's driver,
     * named by the thread's session name (else by name). Failures are logged, never thrown.
     */
    public static void autoCapturePercy(String name) {
        try {
            // Cast to int in the same way addDriver keys its map, so this lookup matches the key
            // it stored.
            int threadId = (int) Thread.currentThread().getId();
            TestNgCurrentRemoteWebdriver currentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(threadId);
            // No driver registered for this thread means there is nothing to capture.
            if (currentRemoteWebdriver == null) {
                return;
            }
            String serverAddress = Constants.getUrl("PERCY_SERVER_ADDRESS", "http://localhost:5338");
            // Without a browserstack.yml, getInstance returns null and this call throws, which the
            // catch below logs.
            OkHttpClient client = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());
            try (Response healthcheck = client.newCall(new Request.Builder().url(serverAddress + "/percy/healthcheck").build()).execute()) {
                // A non-2xx answer skips the snapshot. A refused connection throws and is logged
                // below.
                if (!healthcheck.isSuccessful()) {
                    return;
                }
            }
            RemoteWebDriver driver = currentRemoteWebdriver.getRemoteWebDriver();
            String sessionName = BrowserStackDriverMap.getSessionNameMap().get(threadId);
            JSONObject snapshot = new JSONObject();
            // The session name stored for the thread wins over the name passed in.
            snapshot.put("name", sessionName != null ? sessionName : name);
            snapshot.put("url", driver.getCurrentUrl());
            snapshot.put("domSnapshot", driver.getPageSource());
            Request request = new Request.Builder()
                    .url(serverAddress + "/percy/snapshot")
                    .post(RequestBody.create(MediaType.parse("application/json"), snapshot.toJSONString()))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                logger.debug("Snapshot {} response - {}", snapshot.get("name"), response.code());
            }
        } catch (Throwable e) {
            logger.debug("Snapshot failed - {}", e.toString());
        }
    }
}
