/*
 * Base for tests of screens that call the backend, with a helper that presets shared preferences.
 */
package com.lanbetec.customer;

import com.lanbetec.customer.Helper.SharedHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Tests of screens that talk to the backend: the stand-in runs for each test class. */
public abstract class WithStandIn {

    /**
     * Static, so JUnit starts the process once before the first test of each subclass;
     * StandIn.start returns at once if it is already running.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        StandIn.stop();
    }

    /** Stores settings as the app does, given as key, value, key, value... */
    protected static void store(String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            // Index i is a key and i + 1 its value.
            SharedHelper.putKey(RuntimeEnvironment.getApplication(), settings[i], settings[i + 1]);
        }
    }
}
