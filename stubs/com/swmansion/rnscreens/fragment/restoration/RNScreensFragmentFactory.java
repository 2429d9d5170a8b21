/* Stand-in for react-native-screens' RNScreensFragmentFactory: the fragment factory that MainActivity sets. */
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {
}
