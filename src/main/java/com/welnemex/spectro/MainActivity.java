/*
 * Hosts the React Native app in one Android activity: onCreate installs the boot splash and a
 * react-native-screens fragment factory before base setup, and the delegate renders the component
 * named "spectro" with Fabric as the new-architecture entry point reports.
 */
package com.welnemex.spectro;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // The splash is set up on every Android version, before super.onCreate.
      RNBootSplash.init(this, R.style.BootTheme);
  
      // Fragment factory used by react-native-screens for fragment restoration
      getSupportFragmentManager().setFragmentFactory(new RNScreensFragmentFactory());
  
      // Runs last so the factory is already set when the base class restores saved fragments here.
      super.onCreate(savedInstanceState);
    }
  
    @Override
    protected String getMainComponentName() {
      return "spectro";
    }
  
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
      // The name passed here must match the component the JavaScript side registers.
      return new DefaultReactActivityDelegate(
          this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }
  }
