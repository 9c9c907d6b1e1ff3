/*
 * Shared constant values, plus the lookup of the two service base addresses, each of which a
 * setting can override.
 */
package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

public class Constants {
    /**
     * Kept equal to the version in pom.xml.
     */
    public static final String JAVAAGENT_VERSION = "1.0.0";

    /**
     * These are the names of settings, not addresses: getUrl looks each one up to find an
     * override.
     */
    public static final String API_URL_SETTING = "browserstackApiUrl";
    public static final String OBSERVABILITY_URL_SETTING = "browserstackObservabilityUrl";

    /**
     * Optional keys of the usage event's properties; a missing one is sent as "unknown".
     */
    public static final String[] FUNNEL_EVENT_PARAMS = {"referrer", "buildName", "language_framework", "buildIdentifier", "detectedFramework", "userFramework", "detectedDependencies", "os", "hostname"};

    public static final String[] PRODUCT_IF_NOT_BROWSERSTACK_INFRA = {"observability"};
    public static final String[] AUTOMATE_PRODUCTS = {"automate", "observability"};
    public static final String[] APP_AUTOMATE_PRODUCTS = {"app-automate", "observability"};
    /**
     * The names here are the same values that getFramework and getDetectedFramework return.
     */
    public static final String[] SUPPORTED_OBS_FRAMEWORKS = {"testng", "cucumber-testng"};

    /**
     * The REST API, read from its setting on each call.
     */
    public static String getApiUrl() {
        return getUrl(API_URL_SETTING, "https://api.browserstack.com");
    }

    /**
     * The test-reporting collector, read from its setting on each call.
     */
    public static String getObservabilityUrl() {
        return getUrl(OBSERVABILITY_URL_SETTING, "https://collector-observability.browserstack.com");
    }

    /**
     * The address in the setting, else the default.
     */
    public static String getUrl(String setting, String defaultUrl) {
        String url = UtilityMethods.getPropertyfromEnvOrSystem(setting);
        return UtilityMethods.isNullOrEmpty(url) ? defaultUrl : url;
    }
}
