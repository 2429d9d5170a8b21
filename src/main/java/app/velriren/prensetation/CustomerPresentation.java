/*
 * Shows the React Native component registered as "customerPresentation" on a secondary display,
 * inside an Android Presentation dialog. onCreate builds a Fabric surface from the application's
 * ReactHost, sets the surface's view as the dialog content, and starts it. Three teardown paths
 * end in stopReact: a failed onCreate, release, and detachment from the window. stopReact stops
 * the held surface and clears the field, so whichever of these runs later finds nothing left to
 * stop.
 */
package app.velriren.prensetation;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.interfaces.fabric.ReactSurface;

public class CustomerPresentation extends Presentation {

    private static final String TAG = "CustomerPresentation";
    private ReactSurface reactSurface;
  private ReactRootView reactRootView;

    public CustomerPresentation(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // This catches a failed cast of the application to ReactApplication and any exception
            // thrown by start. Because reactSurface is assigned before start is called, stopReact
            // can still stop a surface whose start threw.
            startFabricSurface();
        } catch (Exception e) {
            Log.e(TAG, "onCreate failed", e);
            stopReact();
        }
    }

    private void startFabricSurface() {
         ReactHost reactHost =  ((ReactApplication) getContext().getApplicationContext()).getReactHost();

        // When there is no host, no content view is set and hasSurface keeps returning false.
        if(reactHost == null) {
            Log.e(TAG, "ReactHost is null; cannot start customer presentation");
            return;
        }

        ReactSurface surface = reactHost.createSurface(
                getContext(),
                "customerPresentation",
                null
        );

        ViewGroup view = surface.getView();

        if (view == null) {
            Log.e(TAG, "ReactSurface view is null");
            // The surface was created but never stored in a field, so it has to be stopped here or
            // nothing would stop it.
            surface.stop();
            return;
        }
        setContentView(view);
        reactSurface = surface;
        reactSurface.start();
    }

  private void startLegacyRootView() {
    ReactRootView rootView = new ReactRootView(getContext());
    rootView.startReactApplication(
        ((ReactApplication) getContext().getApplicationContext())
            .getReactNativeHost()
            .getReactInstanceManager(),
        "customerPresentation",
        null
    );
    setContentView(rootView);
    reactRootView = rootView;
  }

    public boolean hasSurface() {
        // This is true while either a started Fabric surface or a legacy root view is held, and
        // false again once teardown has cleared them.
        return reactSurface != null || reactRootView != null;
    }

     public void release() {
        // The surface is stopped before the dialog is dismissed. When the window later detaches,
        // stopReact finds the field already null and returns.
        stopReact();
        try {
            if (isShowing()) {
                dismiss();
            }
        } catch (Exception e) {
            Log.w(TAG, "dismiss failed", e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // The super call is guarded so that a throw from it cannot keep the surface running.
            super.onDetachedFromWindow();
        } catch (Exception e) {
            Log.w(TAG, "onDetachedFromWindow super failed", e);
        }
        stopReact();
    }

  /**
   * Synchronized so that the read-and-clear in stopReactSurface is atomic and only one caller gets
   * to stop a given surface.
   */
  private synchronized void stopReact() {
    stopReactSurface();
  }

    private void stopReactSurface() {
        ReactSurface surface = reactSurface;
        // The field is cleared before stop is called, so even a failed stop is never retried.
        reactSurface = null;
        if (surface == null) return;
        try {
            surface.stop();
        } catch (Exception e) {
            Log.w(TAG, "surface.stop failed", e);
        }
    }

  private void unmountReactRootView() {
    ReactRootView rootView = reactRootView;
    reactRootView = null;
    if (rootView == null) return;
    try {
      rootView.unmountReactApplication();
    } catch (Exception e) {
      Log.w(TAG, "unmountReactApplication failed", e);
    }
  }
}
