/*
 * Starts MainActivity through Robolectric and checks, through the React context that the
 * application's ReactNativeHost holds, that the activity became the current activity. It also
 * checks that the activity uses the react-native-screens fragment factory and that each of the
 * seven named native modules is registered.
 */
package com.welnemex.spectro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startRegistersTheModulesAndMakesMainActivityCurrent() {
        // setup() takes the activity through create, start and resume, which makes the React
        // context current.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext context = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getCurrentReactContext();

        assertSame(activity, context.getCurrentActivity());
        assertTrue(activity.getSupportFragmentManager().getFragmentFactory() instanceof RNScreensFragmentFactory);
        // The module name is also the assertion message, so a failure says which module is
        // missing.
        for (String name : new String[]{"AppInfo", "DevicePolicy", "IntentLauncher", "LittleCms", "VIZipArchive", "VariableColor", "Colorimeter"}) {
            assertNotNull(name, context.getNativeModule(name));
        }
    }
}
