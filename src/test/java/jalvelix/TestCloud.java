/*
 * Shared setup for SmartServiceTest. start launches a cloud server and resets the static session,
 * store, prefs and app; signedIn returns a service whose sign-in has already succeeded. Wait
 * queues every callback answer, so a test thread can block on answers from other threads and later
 * check that no extra one came.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import standin.StandInCloud;

/** Shared by the tests: a fresh stand-in cloud and session per test, and a callback to wait on. */
class TestCloud {
    /**
     * Location id that a sign-in as alice is expected to select.
     */
    static final String HOME = "5f0c1a2b3c4d5e6f7a8b9c0d";

    static StandInCloud start() throws Exception {
        StandInCloud cloud = StandInCloud.start();
        // Set first so every later request goes to this server; IoTHttpRequestBase reads the
        // property on each call.
        System.setProperty("iot.http.redirect", cloud.url());
        IoTAuthHandler.instance().signOut(new Wait<>());
        DataStore.getDatabase().clear();
        AppConfig.getPrefs().clearPref();
        AppConfig.setApp("jalvelix.example", "iot-cloud.example");
        return cloud;
    }

    static RogoSmartService signedIn(String user, String password) {
        RogoSmartService service = new RogoSmartService();
        Wait<Object> wait = new Wait<>();
        service.signInWithCredentials(user, password, "client", "secret", wait);
        // Blocks until the sign-in answers; a failure or five seconds of silence fails the test.
        wait.get();
        return service;
    }

    /** Takes the outcome of any callback kind: a value, a plain success or a failure code. */
    static class Wait<T> implements RequestCallback<T>, AuthRequestCallback, SuccessStatusCallback {
        /**
         * One entry per answer, {Boolean success, value or error code}, kept in arrival order and
         * left queued until get, error or none takes it.
         */
        private final LinkedBlockingQueue<Object[]> outcomes = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(T result) {
            outcomes.add(new Object[]{true, result});
        }

        @Override
        public void onSuccess() {
            // A plain success has no value, so "ok" is queued, and get() returns that string cast
            // to T.
            outcomes.add(new Object[]{true, "ok"});
        }

        @Override
        public void onFailure(int error, String message) {
            // Only the code is kept; the message is dropped.
            outcomes.add(new Object[]{false, error});
        }

        private Object[] next(long millis) {
            try {
                // poll gives null on timeout, which get, error and none treat as no answer.
                return outcomes.poll(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        @SuppressWarnings("unchecked")
        T get() {
            Object[] outcome = next(5000);
            assertNotNull(outcome, "no answer");
            if (!(Boolean) outcome[0]) {
                fail("failed with " + outcome[1]);
            }
            return (T) outcome[1];
        }

        int error() {
            Object[] outcome = next(5000);
            assertNotNull(outcome, "no answer");
            assertEquals(false, outcome[0], "succeeded: " + outcome[1]);
            return (Integer) outcome[1];
        }

        /** Asserts that nothing more arrives. */
        void none() {
            // Only 300 ms, since any expected answer has already been taken.
            Object[] outcome = next(300);
            if (outcome != null) {
                fail("unexpected answer " + outcome[1]);
            }
        }
    }
}
