/*
 * Keeps JVM-wide static lists of measure objects and errors. Callers add to the live lists that
 * the getters return.
 */
package com.browserstack.monitoring;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Measures and errors collected during the run, attached to the SDKTestSuccessful usage event.
 */
public class PerformanceTester {
    private static final ArrayList<JSONObject> measures = new ArrayList<>();
    private static final ArrayList<Throwable> errors = new ArrayList<>();

    public static ArrayList<JSONObject> getMeasures() {
        return measures;
    }

    public static ArrayList<Throwable> getErrors() {
        return errors;
    }

    /**
     * Each error as its class and message.
     */
    public static JSONArray getMappedErrors() {
        JSONArray mappedErrors = new JSONArray();
        for (Throwable error : errors) {
            JSONObject mappedError = new JSONObject();
            mappedError.put("name", error.getClass().getName());
            // A null message is stored as a JSON null. For example, new IllegalStateException("x")
            // maps to name java.lang.IllegalStateException and message x.
            mappedError.put("message", error.getMessage());
            mappedErrors.add(mappedError);
        }
        return mappedErrors;
    }
}
