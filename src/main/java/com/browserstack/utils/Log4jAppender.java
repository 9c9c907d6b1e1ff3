/*
 * Forwards each non-empty Log4j message to the observability service as a LogCreated event tied to
 * the hook or test running on the current thread. Log4j creates the appender through the plugin
 * factory, and append then builds one event per log call and posts it only during a TestOps
 * session.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

import java.time.Instant;
import java.util.ArrayList;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.json.simple.JSONObject;

/**
 * Log4j configuration refers to this appender by the plugin name given here.
 */
@Plugin(name = "ObservabilityLog4jAppender", category = "Core", elementType = "appender")
public class Log4jAppender extends AbstractAppender {

    protected Log4jAppender(String name, Filter filter) {
        // A null layout is passed; append sends the formatted message text directly.
        super(name, filter, null);
    }

    @PluginFactory
    public static Log4jAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter) {
        return new Log4jAppender(name, filter);
    }

    @Override
    public void append(LogEvent event) {
        try{
            String level = event.getLevel().toString();
            String message = event.getMessage().getFormattedMessage();
            // Empty or null messages are dropped before any lookup or request.
            boolean isMessageEmpty = (message == null || message.isEmpty());
            if (isMessageEmpty) {
                return;
            }
            JSONObject logEventObject = new JSONObject();
            logEventObject.put("event_type","LogCreated");
            JSONObject logCreatedObject = new JSONObject();
            logCreatedObject.put("timestamp", Instant.now().toString());
            logCreatedObject.put("level",level);
            logCreatedObject.put("message",message);
            logCreatedObject.put("kind","TEST_LOG");
            logCreatedObject.put("http_response",new JSONObject());
            // Thread ids are narrowed to int to match the map keys. A hook id that is present and
            // not the literal "null" wins; otherwise test_run_uuid is written even when it is
            // null.
            String currentHookRunId = CurrentTestMap.getCurrentHookMap().get((int) Thread.currentThread().getId());
            String currentRunId = CurrentTestMap.getCurrentTestMap().get((int) Thread.currentThread().getId());
            if(currentHookRunId != null && !currentHookRunId.equals("null")) {
                logCreatedObject.put("hook_run_uuid",currentHookRunId);
            } else {
                logCreatedObject.put("test_run_uuid",currentRunId);
            }
            ArrayList<JSONObject> logs = new ArrayList<>();
            logs.add(logCreatedObject);
            logEventObject.put("logs",logs);
            // Only TestOps sessions send; the first getTestOpsAuth element is passed to the
            // request helper.
            if(BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().isTestOpsSession()){
                ArrayList<String> testOpsDetails = ObservabilityUtilityMethods.getTestOpsAuth();
                ObservabilityUtilityMethods.requestToTestOpsV2("POST","Log4J:LogCreated",testOpsDetails.get(0),"api/v1/event", logEventObject.toJSONString(),true);
            }
        } catch (Throwable e) {
            // Failures go to the observability debug log instead of being thrown back into Log4j.
            LogReportingAPI.observabilityDebug("\n["+ Instant.now().toString() +"][ OBSERVABILITY ] Exception in sending Log4J log : "+ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n",false,true);
        }
    }
}
