/* Stand-in for React Native's ReactRootView: a plain view that shows the name of the component it runs. */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    TextView component = new TextView(getContext());
    component.setText(moduleName);
    addView(component);
  }

  public void unmountReactApplication() {
    removeAllViews();
  }
}
