/*
 * Checks that an uncaught exception on a background thread is reported to the backend's client
 * log, with user, exception type and message, before MainApplication passes it to the handler it
 * stored.
 */
package dk.prirevel.danalock;

import org.junit.Test;

import java.lang.reflect.Field;

import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends AppHarness {

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        logIn(USER, PASSWORD);
        // Stands for the system's handler that MainApplication.onCreate found.
        final Throwable[] handedOn = new Throwable[1];
        final boolean[] reportedFirst = new boolean[1];
        // Swaps the stored handler for a recorder through reflection, because the field is private
        // and static.
        Field previous = MainApplication.class.getDeclaredField("defaultUEH");
        previous.setAccessible(true);
        previous.set(null, (Thread.UncaughtExceptionHandler) (t, e) -> {
            // True only if the report had already reached the server when the crash was handed on.
            reportedFirst[0] = !state().clientLogs.isEmpty(); // the system's handler ends the process
            handedOn[0] = e;
        });
        IllegalStateException crash = new IllegalStateException("boom");

        // A plain thread, so the exception reaches the default uncaught handler instead of a test
        // frame.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        waitFor(() -> !thread.isAlive());
        // The report travels over HTTP on its own thread, so the test waits for the server to hold
        // it.
        waitFor(() -> !state().clientLogs.isEmpty());

        assertTrue(reportedFirst[0]);
        assertSame(crash, handedOn[0]);
        State.ClientLog report = state().clientLogs.get(0);
        assertEquals(USER, report.user);
        assertEquals("IllegalStateException", report.fields.get("exception-type"));
        assertTrue(report.fields.get("body").contains("boom"));
    }
}
