package com.welnemex;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubs.server.StubServer;

/** What the tests of the SDK's modules share: the stub server, and the SDK forgotten before each test. */
public abstract class SdkModuleTest {

    static final long TIMEOUT = 30_000;
    static StubServer server;
    JavaScriptHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The SDK instance and the event bus are static; each test starts them anew in its own application. */
    @Before
    public void forgetStartedSdk() throws Exception {
        // Set through reflection, so a start in this test builds a new SDK rather than reusing the
        // one an earlier test left behind.
        Field instance = Variable.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        VariableColorModule.variable = null;
        // A fresh default bus keeps subscribers registered by an earlier test's SDK from receiving
        // this test's events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Made after the statics are cleared, for the application of the current test.
        host = JavaScriptHost.of((ReactApplication) RuntimeEnvironment.getApplication());
    }
}
