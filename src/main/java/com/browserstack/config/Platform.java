/*
 * Wraps one platform's capability map and reads a few well-known keys from it as text.
 */
package com.browserstack.config;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the platforms list in browserstack.yml.
 */
public class Platform {
    private final HashMap<String, Object> capabilities;

    public Platform(Map<String, Object> capabilities) {
        // Copies the map, so later changes to the parsed YAML do not reach this platform. Nested
        // values are still shared.
        this.capabilities = new HashMap<>(capabilities);
    }

    public String getOs() {
        return getString("os");
    }

    public String getOsVersion() {
        return getString("osVersion");
    }

    public String getDevice() {
        // Reads the deviceName key, not device.
        return getString("deviceName");
    }

    public String getBrowser() {
        return getString("browserName");
    }

    public String getBrowserVersion() {
        return getString("browserVersion");
    }

    public HashMap<String, Object> getCapabilities() {
        // The live copy, so a caller's edits stick to this platform.
        return capabilities;
    }

    private String getString(String key) {
        return capabilities.get(key) == null ? null : String.valueOf(capabilities.get(key));
    }
}
