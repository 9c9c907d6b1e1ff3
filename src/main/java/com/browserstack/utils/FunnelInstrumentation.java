/*
 * Builds and posts usage and error telemetry for an SDK run. sendSDKEvent picks one of two
 * endpoints and builds a JSON payload from the shared BrowserStackConfig. It hands that payload to
 * fireRequest, which posts it through an OkHttp client that getHttpClient builds with any
 * configured proxy. The funnel payload gathers product flags, framework and tool versions,
 * performance data and per-platform test errors; the errors come either from JSON report files in
 * a directory or from the exception details held in the config. Global exception messages from the
 * config and the reports collect in a static set, so each later event reports every message
 * gathered so far.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

public class FunnelInstrumentation {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(FunnelInstrumentation.class);
    /**
     * Read by every static method below; sendSDKEvent returns early when it is null, but the
     * payload builders read it without a null check.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    /**
     * Static, so messages gathered by any call stay for later calls and duplicates collapse to one
     * entry; a HashSet has no defined order, so the order inside the joined "globalException" text
     * is not fixed.
     */
    private static HashSet<String> globalExceptionMessages = new HashSet<String>();


    /**
     * Replaces the config read by every static method here; passing null turns sendSDKEvent into a
     * no-op.
     */
    public static void setBrowserStackConfig(BrowserStackConfig browserStackConfig) {
        FunnelInstrumentation.browserStackConfig = browserStackConfig;
    }

    /**
     * With amplitudeapi true, eventName is treated as a stack trace and sent as a crash report to
     * the observability analytics endpoint; with false, eventName is the funnel event type sent to
     * the SDK event API. Any Throwable from building or sending is logged at debug level and not
     * rethrown.
     */
    public static void sendSDKEvent(String eventName, boolean amplitudeapi) {
        try {
            if(browserStackConfig == null){
                return;
            }

            String url;
            JSONObject jsonBody;

            if (amplitudeapi) {
                url = Constants.getObservabilityUrl() + "/api/v1/analytics";
                jsonBody = createParamsForObservabilityEvent(eventName);
                // Reassigned only after the payload is built, so the stack trace goes into the
                // body while the debug log below shows a fixed label.
                eventName = "Observability_Crash_Report_Upload";
            } else {
                url = String.format("%s/%s", Constants.getApiUrl(), "sdk/v1/event");
                // The passed message is only a fallback; createParamsForEvent usually replaces it
                // with error data from reports or config.
                jsonBody = createParamsForEvent(eventName,browserStackConfig.getGlobalExceptionMessage());
            }

            String response = FunnelInstrumentation.fireRequest(browserStackConfig,url, jsonBody);
            logger.debug("API Event {} response - {}", eventName, response);
        } catch (Throwable e) {
            logger.debug(String.format("sendAmplitudeEvent failed - %s", e));
        }
    }

    /**
     * The argument becomes exception.stacktrace while exception.error stays null, and
     * frameworkName is always "TestNG" whatever framework the config names.
     */
    public static JSONObject createParamsForObservabilityEvent(String stacktrace) {
        ArrayList<String> testOpsDetails = ObservabilityUtilityMethods.getTestOpsAuth();

        JSONObject jsonData = new JSONObject();

        // Second element of the getTestOpsAuth list; a list shorter than two throws
        // IndexOutOfBoundsException, which sendSDKEvent catches.
        jsonData.put("hashed_id",testOpsDetails.get(1));

        JSONObject observabilityVersion = new JSONObject();

        observabilityVersion.put("frameworkName","TestNG");
        observabilityVersion.put("frameworkVersion",browserStackConfig.getTestNGVersion());
        observabilityVersion.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        observabilityVersion.put("source",browserStackConfig.getArchetypeSource());

        jsonData.put("observability_version",observabilityVersion);

        JSONObject exception = new JSONObject();

        exception.put("error",null);
        exception.put("stacktrace",stacktrace);

        jsonData.put("exception",exception);

        JSONObject config = new JSONObject();
        config.put("framework", browserStackConfig.getFramework());
        config.put("capabilities", browserStackConfig.getCapabilities());
        ArrayList<Platform> platforms = browserStackConfig.getPlatforms();

        // An org.json array nested in a json-simple object; json-simple writes values of types it
        // does not know through toString, which for this array yields JSON text.
        config.put("platforms", new JSONArray(platforms));
        config.put("localOptions", browserStackConfig.getBrowserStackLocalOptions());
        config.put("browserstackAutomation", browserStackConfig.shouldPatch());
        config.put("appOptions", browserStackConfig.getAppOptions());
        config.put("isW3C", browserStackConfig.getUseW3C());
        config.put("proxySettings", browserStackConfig.getProxySettings());
        // Null when there are no capabilities or no projectName key; otherwise the value's
        // toString.
        String projectName = (browserStackConfig.getCapabilities() != null
                && browserStackConfig.getCapabilities().get("projectName") != null)
                ? browserStackConfig.getCapabilities().get("projectName").toString() : null;
        config.put("projectName", projectName);
        config.put("buildNameYml", browserStackConfig.getBuildNameYml());

        JSONObject env = new JSONObject();
        // Raw environment values; an unset variable becomes a null entry rather than being left
        // out.
        env.put("BROWSERSTACK_BUILD", System.getenv("BROWSERSTACK_BUILD"));
        env.put("BROWSERSTACK_BUILD_NAME", System.getenv("BROWSERSTACK_BUILD_NAME"));
        env.put("BUILD_TAG", System.getenv("BUILD_TAG"));
        config.put("env", env);
        jsonData.put("config", config);

        return jsonData;
    }

    /**
     * Puts credentials and event_type at the top level and everything else under event_properties.
     * The errorMessage argument survives only when a reports directory is set but yields no kept
     * entries, or when a Throwable interrupts the error lookup; without a reports directory it is
     * always replaced by getErrorMessageData, even by null.
     */
    public static JSONObject createParamsForEvent(String eventType,String errorMessage) {
        JSONObject requestData = new JSONObject();

        JSONObject eventProperties = new JSONObject();
        String hostname = UtilityMethods.getHostName();
        String[] product = getProducts(browserStackConfig);
        // Empty string when the variable is unset or empty, so the key is always present.
        String testhubUuid = UtilityMethods.isNullOrEmpty(System.getenv("BROWSERSTACK_TESTHUB_UUID")) ? "" : System.getenv("BROWSERSTACK_TESTHUB_UUID");

        requestData.put("userName",browserStackConfig.getUserName());
        requestData.put("accessKey", browserStackConfig.getAccessKey());
        requestData.put("event_type",eventType);


        JSONObject productMap = new JSONObject(); 
        Boolean isAppTest = false;
        Boolean isAutomateTest = false;

        // Only a patched run sets either flag, and the "app" key in appOptions chooses
        // app_automate; with shouldPatch false both flags stay false.
        if (browserStackConfig.shouldPatch()) {
            if (browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().containsKey("app")) {
                isAppTest = true;
            } else {
                isAutomateTest = true;
            }
        }
        productMap.put("observability", browserStackConfig.isTestOpsSession());
        productMap.put("accessibility", AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig));
        productMap.put("automate", isAutomateTest);
        productMap.put("app_automate", isAppTest);
        productMap.put("percy",UtilityMethods.castNullToBoolean(browserStackConfig.getPercy()));

        eventProperties.put("language","java");
        eventProperties.put("languageVersion",System.getProperty("java.version"));
        // Arrays.toString gives bracketed text, e.g. {"automate"} becomes "[automate]".
        eventProperties.put("product",Arrays.toString(product));
        eventProperties.put("productMap",productMap);
        eventProperties.put("testhub_uuid",testhubUuid);
        if(browserStackConfig.getCapabilities() != null) {
            if(browserStackConfig.getCapabilities().get("browserstackSDK") != null) {
                eventProperties.put("referrer",browserStackConfig.getCapabilities().get("browserstackSDK"));
            }
            if(browserStackConfig.getCapabilities().get("buildName") != null) {
                eventProperties.put("buildName",browserStackConfig.getCapabilities().get("buildName"));
            }
        }

        // Added to the static set here so it reaches globalException even when no platform or
        // report supplies it.
        if (browserStackConfig.getGlobalExceptionMessage() != null && !browserStackConfig.getGlobalExceptionMessage().isEmpty()) {
            globalExceptionMessages.add(browserStackConfig.getGlobalExceptionMessage());
        }

        if(browserStackConfig.getFramework() != null){
            eventProperties.put("language_framework", String.join("_", "java",browserStackConfig.getFramework()));
        }

        if(browserStackConfig.getBuildIdentifier() != null) {
            eventProperties.put("buildIdentifier",browserStackConfig.getBuildIdentifier());
        }

        if(browserStackConfig.getDetectedFramework() != null){
            eventProperties.put("detectedFramework", browserStackConfig.getDetectedFramework());
        }

        // String.valueOf turns a null version into the text "null", so these keys are always
        // present.
        eventProperties.put("seleniumVersion",String.valueOf(browserStackConfig.getSeleniumVersion()));
        eventProperties.put("appiumVersion",String.valueOf(browserStackConfig.getAppiumVersion()));
        eventProperties.put("detectedSeleniumVersion",String.valueOf(FrameworkDetectionUtils.getAutoDetectedDependency("selenium")));
        eventProperties.put("detectedAppiumVersion",String.valueOf(FrameworkDetectionUtils.getAutoDetectedDependency("appium")));
        eventProperties.put("frameworkDetectionInstrumentation",FrameworkDetectionUtils.getSessionTimes());

        if(browserStackConfig.getFramework() != null){
            eventProperties.put("userFramework", browserStackConfig.getFramework());
        }

        if(FrameworkDetectionUtils.getAllFWDependencies() != null) {
            eventProperties.put("detectedDependencies", String.join(", ", FrameworkDetectionUtils.getAllFWDependencies()));
        }

        if(System.getProperty("os.name") != null) {
            eventProperties.put("os",System.getProperty("os.name"));
        }

        if (!hostname.isEmpty()) {
            eventProperties.put("hostname", hostname);
        }

        // Runs before the error and performance keys below are set, so any later put replaces a
        // default written here.
        for(String param : Constants.FUNNEL_EVENT_PARAMS) {
            if(!eventProperties.containsKey(param)) {
                eventProperties.put(param, "unknown");
            }
        }

        // Chooses the error source: report files when browserstackErrorReportsDirectory is set and
        // non-empty, otherwise the exception details in the config. Both paths also add to the
        // static message set, which is why globalException is joined only afterwards.
        try {
            String reportsDirPath;
            String errorsList;
            if (((reportsDirPath = UtilityMethods.getPropertyfromEnvOrSystem("browserstackErrorReportsDirectory")) != null) && !reportsDirPath.isEmpty()) {
                // Null when no file parses; getErrorListString then fails to parse and returns "",
                // so errorMessage keeps its passed value. A path that is not a directory throws
                // into the empty catch below with the same result.
                errorsList = readErrorReportsFromDirectory(reportsDirPath);
                if (!(errorsList = getErrorListString(errorsList)).isEmpty()) {
                    errorMessage = errorsList;
                }
            } else {
                // Replaces the passed message outright, with null when the config holds no
                // exception details.
                errorMessage = getErrorMessageData();
            }
        } catch (Throwable ignored){}

        String exceptions;
        // Joined with " || " after both error sources have run, because each may have added
        // messages to the set.
        if (!(exceptions = String.join(" || ",globalExceptionMessages)).isEmpty()) {
            eventProperties.put("globalException", exceptions);
        }

        if (!UtilityMethods.isNullOrEmpty(errorMessage)) {
            eventProperties.put("error", errorMessage);
        }
        // Performance measures and errors are attached only to the success event.
        if("SDKTestSuccessful".equals(eventType)){
            if (PerformanceTester.getMeasures().size() > 0) {
                eventProperties.put("measures", PerformanceTester.getMeasures());
            }

            if (PerformanceTester.getErrors().size() > 0) {
                // Presence is checked on getErrors but the value sent is getMappedErrors.
                eventProperties.put("exceptions", PerformanceTester.getMappedErrors());
            }
        }

        requestData.put("event_properties",eventProperties);
        return requestData;
    }

    /**
     * Checked in order: a TestOps session without Automate gives
     * PRODUCT_IF_NOT_BROWSERSTACK_INFRA; a TestOps Automate session whose framework matches
     * SUPPORTED_OBS_FRAMEWORKS, ignoring case, gives the app or automate product constants; a
     * patched non-TestOps run gives app-automate or automate; every other case gives {"automate"}.
     */
    public static String[] getProducts(BrowserStackConfig browserStackConfig) {
        String[] automateProduct = {"automate"};
        String[] appAutomateProduct = {"app-automate"};
        try {
            if(browserStackConfig.isTestOpsSession() && !browserStackConfig.isAutomateSession()) {
                return Constants.PRODUCT_IF_NOT_BROWSERSTACK_INFRA;
            } else if(browserStackConfig.isTestOpsAutomateSession() && Arrays
                    .stream(Constants.SUPPORTED_OBS_FRAMEWORKS).anyMatch(s -> browserStackConfig.getFramework().equalsIgnoreCase(s))) {
                // Here a non-null appOptions alone selects app products, unlike the "app" key
                // check used for productMap.
                if(browserStackConfig.getAppOptions() != null) {
                    return Constants.APP_AUTOMATE_PRODUCTS;
                } else {
                    return Constants.AUTOMATE_PRODUCTS;
                }
            }
            else if(browserStackConfig.shouldPatch() && !browserStackConfig.isTestOpsSession()) {
                if(browserStackConfig.getAppOptions() != null) {
                    return appAutomateProduct;
                }
                return automateProduct;
            }
            return automateProduct;
        } catch ( Throwable e) {
            // For example a null framework reaching equalsIgnoreCase throws NullPointerException
            // and ends here, still returning {"automate"}.
            logger.debug("Error in getting Product {}", e.toString());
            return automateProduct;
        }
    }


    /**
     * Posts jsonBody with Basic auth from the config's user name and access key. Returns the
     * response body text even for error statuses, or "" when the call throws or there is no body.
     */
    public static String fireRequest(BrowserStackConfig browserStackConfig, String url, JSONObject jsonBody){

        String credential = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
        MediaType mediaType = MediaType.parse("application/json");

        RequestBody body = RequestBody.create(mediaType,jsonBody.toJSONString());

        HashMap<String, Object> proxySettings = browserStackConfig.getProxySettings();

        String res = "";
        // A new client is built for every request, so proxy settings are read again each time.
        OkHttpClient client = getHttpClient(proxySettings);

        Request request = new Request.Builder()
                .addHeader("Authorization", credential)
                .addHeader("Content-type", "application/json")
                .post(body)
                .url(url)
                .build();

        // try-with-resources closes the response after its body is read.
        try (Response response = client.newCall(request).execute()) {
           
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                res = responseBody.string();
            }
        } catch (Throwable e) {
            logger.debug(String.format("API Request failed - %s", e));
        }

        return res;
    }

    /**
     * Returns a client with 30-second connect, read and write timeouts, routed through a proxy
     * when the settings allow one. When isPacProxy is present and pacProxyType is not HTTP, only
     * SOCKS gives a proxy; for example pacProxyType "DIRECT" leaves proxy null and a direct client
     * is returned. In every other case an HTTP proxy is built from proxyHost and proxyPort.
     */
    public static OkHttpClient getHttpClient(HashMap<String, Object> proxySettings) {
        // Returned as is if building one of the clients below throws.
        OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        try{
            Proxy proxy = null;
            Authenticator authenticator = null;


            if (proxySettings != null) {
                try {
                    if (proxySettings.get("isPacProxy") != null && !String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
                        if (String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                            // proxyPort is cast to String; any other type throws
                            // ClassCastException, which the inner catch logs, leaving proxy null
                            // so the direct client is used.
                            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt((String) proxySettings.get("proxyPort"))));
                        }
                    } else {
                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt((String) proxySettings.get("proxyPort"))));
                    }
                    // Set only when both user and password are present. OkHttp calls it after a
                    // proxy authentication challenge, and it repeats the request with a
                    // Proxy-Authorization header.
                    if (proxySettings.get("proxyUser") != null && proxySettings.get("proxyPass") != null) {
                        authenticator = (route, response) -> {
                            String credential = Credentials.basic(String.valueOf(proxySettings.get("proxyUser")), String.valueOf(proxySettings.get("proxyPass")));
                            return response.request().newBuilder()
                                    .header("Proxy-Authorization", credential)
                                    .build();
                        };
                    }
                } catch (Throwable e) {
                    logger.error(String.format("Failed to set Proxy Settings : %s", e));
                }
            }

            // The authenticator is attached only together with a proxy; credentials without a
            // proxy are ignored.
            if(proxy!=null){
                if(authenticator != null){
                    client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .proxy(proxy)
                            .proxyAuthenticator(authenticator)
                            .build();
                }else{
                    client = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .proxy(proxy)
                            .build();
                }

            }else{
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();

            }
        } catch ( Throwable e) {
            logger.debug("Error in getting client {}", e.toString());
        }
        return client;

    }

        /**
         * Turns the config's exception details into JSON array text, one object per platform with
         * its known os, device, version and browser fields plus a "tests" object mapping each test
         * to its message. The detail key is used as an index into getPlatforms, so a key out of
         * range throws into the caller's catch. Returns null when there are no details.
         */
        private static String getErrorMessageData() {

        org.json.simple.JSONArray errorsJsonArray = new org.json.simple.JSONArray();

            browserStackConfig.getExceptionDetails().forEach((platformId , exceptionDetails) -> {

                Platform platform = browserStackConfig.getPlatforms().get(platformId);

                JSONObject jsonObject = new JSONObject();

                if(platform.getOs() != null) {
                    jsonObject.put("os",platform.getOs());
                }
                if(platform.getDevice() != null) {
                    jsonObject.put("deviceName",platform.getDevice());
                }
                if(platform.getOsVersion() != null) {
                    jsonObject.put("osVersion",platform.getOsVersion());
                }
                if (platform.getCapabilities() != null && platform.getCapabilities().get("platformVersion") != null) {
                    jsonObject.put("platformVersion", String.valueOf(platform.getCapabilities().get("platformVersion")));
                }
                if(platform.getBrowser() != null) {
                    jsonObject.put("browser",platform.getBrowser());
                }
                if(platform.getBrowserVersion() != null) {
                    jsonObject.put("browserVersion",platform.getBrowserVersion());
                }

                JSONObject testsJsonObject = new JSONObject();

                // Tests with a null name are skipped; their messages are not sent.
                exceptionDetails.forEach((tests, message) -> {
                    if (tests != null) {
                        testsJsonObject.put(tests, message);
                    }
                });
                jsonObject.put("tests",testsJsonObject);

                // Repeated once per platform entry, but the set keeps a single copy of the
                // message.
                if (browserStackConfig.getGlobalExceptionMessage() != null && !browserStackConfig.getGlobalExceptionMessage().isEmpty()) {
                    globalExceptionMessages.add(browserStackConfig.getGlobalExceptionMessage());
                }

                errorsJsonArray.add(jsonObject);
            });
        if (errorsJsonArray.isEmpty()) {
            return null;
        } else {
            return errorsJsonArray.toJSONString();
        }
    }


    /**
     * Parses each regular file directly inside the directory as one JSON object and returns them
     * all as a single JSON array text, or null when none parse. Files that cannot be read, are not
     * valid JSON or have a non-object root are skipped, and subdirectories are ignored.
     */
    private static String readErrorReportsFromDirectory(String errorReportsDirectoryPath) {
        JSONParser parser = new JSONParser();
        org.json.simple.JSONArray errorListJson = new org.json.simple.JSONArray();

        File folder = new File(errorReportsDirectoryPath);
        // Null when the path is not a directory, making the loop throw NullPointerException, which
        // createParamsForEvent's catch absorbs.
        File[] errorFiles = folder.listFiles();
        for (File file : errorFiles) {
            if (file.isFile()) {
                try (FileReader reader = new FileReader(file)) {
                    JSONObject obj = (JSONObject) parser.parse(reader);
                    errorListJson.add(obj);
                } catch (Throwable ignored){}
            }
        }
        if (errorListJson.isEmpty()) {
            return null;
        }
        return  errorListJson.toJSONString();
    }

    /**
     * Adds every entry's non-empty globalException to the static set, but keeps only entries with
     * a non-empty "tests" object. For example
     * [{"globalException":"X","tests":{}},{"tests":{"t1":"m"}}] adds X to the set and returns
     * [{"tests":{"t1":"m"}}]. Returns "" when nothing is kept or parsing fails.
     */
    public static String getErrorListString(String errorListJson) {
        try {
            JSONParser parser = new JSONParser();
            org.json.simple.JSONArray errorListJsonArray = new org.json.simple.JSONArray();
            org.json.simple.JSONArray errorListJsonParsedArray = (org.json.simple.JSONArray) parser.parse(errorListJson);
            if (errorListJsonParsedArray.isEmpty()) {
                return "";
            }
            Iterator errorListJsonIterator = errorListJsonParsedArray.iterator();
            while(errorListJsonIterator.hasNext()) {
                JSONObject jsonObject = (JSONObject) errorListJsonIterator.next();
                String globalExceptionMessage = Objects.toString(jsonObject.get("globalException"), "");
                if (!globalExceptionMessage.isEmpty()) {
                    globalExceptionMessages.add(globalExceptionMessage);
                }
                // A "tests" value that is not an object throws ClassCastException, so the whole
                // call returns "".
                if (jsonObject.containsKey("tests") && !((JSONObject) jsonObject.get("tests")).isEmpty()) {
                    // Removed so the message is sent only through the joined globalException
                    // property, not repeated inside error.
                    jsonObject.remove("globalException");
                    errorListJsonArray.add(jsonObject);
                }
            }
            return errorListJsonArray.size() > 0 ? errorListJsonArray.toString() : "";
        } catch (Exception exception) {
            logger.debug("Unable to parse string errors from reports, Exception: " + exception);
            return "";
        }
    }
}
