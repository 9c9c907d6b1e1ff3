/*
 * A PrintStream that forwards every byte to the stream it wraps and rebuilds text lines per
 * thread. When a line ends while CurrentTestMap shows the thread inside a hook or test, the line
 * is posted to the TestOps event API, tagged with that run's uuid. Reporting failures go to a
 * debug log file rather than to the standard streams this class may be wrapping.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Wraps System.out or System.err: everything still reaches the wrapped stream, and in a TestOps
 * session each finished line written during a test or hook is also sent as a LogCreated event.
 */
public class LogReportingAPI extends PrintStream {
    /**
     * The process's own stdout, never the wrapped System.out.
     */
    private static final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    private final boolean isStdErr;
    /**
     * One buffer per thread, so lines written at the same time from different threads are not
     * mixed.
     */
    private final ThreadLocal<ByteArrayOutputStream> currentLine = ThreadLocal.withInitial(ByteArrayOutputStream::new);

    public LogReportingAPI(PrintStream originalStream, Boolean isStdErr) {
        // Autoflush is on, so each println or byte-array write reaches the wrapped stream right
        // away.
        super(originalStream, true);
        // A null isStdErr fails here on unboxing.
        this.isStdErr = isStdErr;
    }

    @Override
    public void write(int b) {
        // Forwarding happens before collecting, so the wrapped stream gets the byte even if
        // reporting then throws or takes time.
        super.write(b);
        collect((byte) b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        for (int i = off; i < off + len; i++) {
            collect(buf[i]);
        }
    }

    private void collect(byte b) {
        ByteArrayOutputStream line = currentLine.get();
        // Bytes stay raw until the newline, so a multi-byte UTF-8 character split across writes is
        // decoded whole. A final line without a newline is never sent.
        if (b != '\n') {
            line.write(b);
            return;
        }
        // Carriage returns are dropped, so done\r\n is reported as done.
        String message = new String(line.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
        // Reset before sending, so a failed send does not carry this line into the next one.
        line.reset();
        try {
            sendLog(message);
        } catch (Throwable e) {
            // Written to the file only, because printing through System.out or System.err could
            // re-enter this stream and recurse.
            observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in sending console log : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    private void sendLog(String message) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        int threadId = (int) Thread.currentThread().getId();
        String currentHookRunId = CurrentTestMap.getCurrentHookMap().get(threadId);
        String currentRunId = CurrentTestMap.getCurrentTestMap().get(threadId);
        // Nothing is sent for blank lines, a missing config, a non-TestOps run, or a thread
        // outside any hook or test.
        if (message.isEmpty() || config == null || !config.isTestOpsSession() || (currentHookRunId == null && currentRunId == null)) {
            return;
        }
        JSONObject logCreatedObject = new JSONObject();
        logCreatedObject.put("timestamp", Instant.now().toString());
        // Lines from stderr are sent as ERROR and lines from stdout as INFO.
        logCreatedObject.put("level", isStdErr ? "ERROR" : "INFO");
        logCreatedObject.put("message", message);
        logCreatedObject.put("kind", "TEST_LOG");
        logCreatedObject.put("http_response", new JSONObject());
        // A hook uuid takes precedence: a line printed in a before-hook while a test uuid is still
        // set is tied to the hook.
        logCreatedObject.put(currentHookRunId != null ? "hook_run_uuid" : "test_run_uuid", currentHookRunId != null ? currentHookRunId : currentRunId);
        ArrayList<JSONObject> logs = new ArrayList<>();
        logs.add(logCreatedObject);
        JSONObject logEventObject = new JSONObject();
        logEventObject.put("event_type", "LogCreated");
        logEventObject.put("logs", logs);
        ArrayList<String> testOpsAuth = ObservabilityUtilityMethods.getTestOpsAuth();
        // Without a first auth entry, the line is dropped silently.
        if (testOpsAuth.get(0) != null) {
            ObservabilityUtilityMethods.requestToTestOpsV2("POST", "LogCreated", testOpsAuth.get(0), "api/v1/event", logEventObject.toJSONString(), true);
        }
    }

    /**
     * Appends the message to log/browserstack-debug.log in the working directory, and prints it
     * to the process's stdout only when asked.
     */
    public static synchronized void observabilityDebug(String message, boolean printToConsole, boolean writeToFile) {
        // The lock keeps messages from concurrent threads from interleaving.
        if (printToConsole) {
            console.print(message);
        }
        if (writeToFile) {
            File logDir = new File("log");
            // mkdirs does nothing if log already exists. A write failure is swallowed so that
            // debug logging cannot break the caller.
            logDir.mkdirs();
            try (FileWriter writer = new FileWriter(new File(logDir, "browserstack-debug.log"), true)) {
                writer.write(message);
            } catch (Throwable ignored) {
            }
        }
    }
}
