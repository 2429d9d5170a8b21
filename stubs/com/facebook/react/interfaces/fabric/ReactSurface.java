/* Stand-in for React Native's Fabric ReactSurface: a plain view that shows its component's name. */
package com.facebook.react.interfaces.fabric;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactSurface {
  private final FrameLayout view;
  private final TextView component;

  public ReactSurface(Context context, String moduleName) {
    view = new FrameLayout(context);
    component = new TextView(context);
    component.setText(moduleName);
  }

  public ViewGroup getView() {
    return view;
  }

  public void start() {
    if (component.getParent() == null) view.addView(component);
  }

  public void stop() {
    view.removeView(component);
  }
}
