/*
 * Stand-in for react-native-screens' RNScreensFragmentFactory. The real factory keeps screen
 * fragments from being restored after process death; there are no screen fragments here, so it
 * restores fragments as androidx's FragmentFactory does.
 */
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {
}
