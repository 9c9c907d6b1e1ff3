/*
 * Hands out slf4j loggers by name or by class, so all agent classes obtain their loggers in one
 * place.
 */
package com.browserstack.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's slf4j loggers.
 */
public class BrowserstackLoggerFactory {

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
