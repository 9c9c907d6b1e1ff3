/*
 * premain runs before the application's main, so the weaving is in place before any test creates a
 * driver. From then on, every successful startSession call on a RemoteWebDriver ends in
 * BrowserStackDriverMap.addDriver on the calling thread. The JVM's exit triggers
 * FunnelInstrumentation's final event.
 */
package com.browserstack;

import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.FunnelInstrumentation;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The start: attached with -javaagent, it registers every RemoteWebDriver whose session starts
 * and sends the SDKTestSuccessful usage event at JVM exit.
 */
public class JavaAgent {

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        // Methods are matched by name only, so every overload named startSession gets the advice.
        AsmVisitorWrapper startSessionAdvice = Advice.to(StartSessionAdvice.class).on(ElementMatchers.named("startSession"));
        // Retransformation without class format changes lets the advice be woven into
        // RemoteWebDriver even if it was loaded before the agent. In exchange, no fields or
        // methods can be added.
        new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .type(ElementMatchers.named("org.openqa.selenium.remote.RemoteWebDriver"))
                .transform((builder, type, classLoader, module, protectionDomain) -> builder.visit(startSessionAdvice))
                .installOn(instrumentation);
        // A shutdown hook runs on normal exit and on System.exit, but not when the JVM is killed
        // outright.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false)));
    }

    /**
     * Takes the driver as Object: a RemoteWebDriver in its signature would load that class while
     * it is being transformed.
     */
    public static class StartSessionAdvice {
        /**
         * Exit advice runs only when startSession returns normally, so failed sessions are never
         * registered. suppress keeps an exception thrown while registering from escaping into
         * startSession.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void registerDriver(@Advice.This Object driver) {
            BrowserStackDriverMap.addDriver((RemoteWebDriver) driver);
        }
    }
}
