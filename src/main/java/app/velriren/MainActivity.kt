/*
 * MainActivity hosts the React Native screen and adds kiosk-mode system bars, lock-task pinning
 * and a customer-facing presentation on a secondary display. Companion functions set volatile
 * flags and then hand the work to the live activity through runOnUiThread. The instance is set in
 * onCreate and cleared in onDestroy. The secondary screen is shown by one debounced, delayed
 * restore runnable, which resume, focus and display-added events schedule. Display removal,
 * suppression and destroy tear it down. The resume, focus and destroy overrides catch selected
 * exceptions from their super calls so that the rest of each method still runs.
 */
package app.velriren

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import app.velriren.prensetation.CustomerPresentation

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {
  private var displayManager: DisplayManager? = null
  /**
   * Set only after a presentation has been shown and has a React surface; null otherwise.
   */
  private var customerPresentation: CustomerPresentation? = null
  /**
   * The one pending delayed restore, if any; each scheduling cancels the previous one, so at most
   * one is queued.
   */
  private var restoreRunnable: Runnable? = null
  private val restoreHandler = Handler(Looper.getMainLooper())
  /**
   * True between onResume and onPause; the restore and show paths do nothing while it is false.
   */
  private var activityResumed = false
  /**
   * Pending relaunch posted by onUserLeaveHint; kept so that a new hint, clearKioskUi or onDestroy
   * can cancel it.
   */
  private var kioskReturnRunnable: Runnable? = null
  private val kioskReturnHandler = Handler(Looper.getMainLooper())

  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {
      val display = displayManager?.getDisplay(displayId)
      // Only a non-default display flagged for presentation triggers a restore; other added
      // displays are ignored.
      if (display != null && isValidSecondaryDisplay(display)) {
        runOnUiThread { restoreSecondaryScreenIfNeeded() }
      }
    }

    override fun onDisplayRemoved(displayId: Int) {
      // Compares against the display the current presentation is on, so removal of any other
      // display leaves the presentation alone.
      val display = customerPresentation?.display
      if (display != null && display.displayId == displayId) {
        runOnUiThread { dismissSecondaryScreen() }
      }
    }

    override fun onDisplayChanged(displayId: Int) {}
  }

  /**
   * In kiosk mode, leaving the activity schedules a relaunch 300 ms later; a repeated hint
   * replaces the pending relaunch rather than queueing a second one.
   */
  public override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    if (!kioskModeEnabled) return
    kioskReturnRunnable?.let { kioskReturnHandler.removeCallbacks(it) }
    kioskReturnRunnable = Runnable {
      // Re-checked at run time because kiosk mode can be switched off during the 300 ms delay.
      if (!kioskModeEnabled || isFinishing) return@Runnable
      val intent = Intent(this, MainActivity::class.java).apply {
        // SINGLE_TOP with REORDER_TO_FRONT brings the existing activity forward instead of
        // stacking a new copy.
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      }
      startActivity(intent)
    }
    kioskReturnHandler.postDelayed(kioskReturnRunnable!!, 300)
  }

  /**
   * Acts only when a pin has been requested and none is recorded. pendingPin is cleared only once
   * lock task mode is actually active, so a start that fails or is refused leaves the request
   * pending for the next onResume to retry.
   */
  private fun startLockTaskIfNeeded() {
    if (applicationPinned || !pendingPin) return
    try {
      val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
      // Already in lock task mode, for example started elsewhere: the pin is recorded without
      // calling startLockTask again.
      if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
        applicationPinned = true
        pendingPin = false
        return
      }
      startLockTask()
      if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
        applicationPinned = true
        pendingPin = false
      }
    } catch (e: Exception) {
      // A failure leaves pendingPin true, so the pin is retried later.
      Log.w(TAG, "startLockTask failed", e)
    }
  }

  private fun stopLockTaskIfNeeded() {
    try {
      val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
      // stopLockTask is called only while lock task mode is active.
      if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
        stopLockTask()
      }
    } catch (e: Exception) {
      Log.w(TAG, "stopLockTask failed", e)
    }
  }

  private fun applyKioskUi() {
    if (!kioskModeEnabled) return
    // On API 30 and above the insets controller hides both bars, and a swipe shows them only
    // transiently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      window.insetsController?.apply {
        hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN)
      // On older versions the flags are reapplied whenever the system clears the fullscreen flag,
      // for as long as kiosk mode stays enabled.
      @Suppress("DEPRECATION")
      window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
        if (kioskModeEnabled && (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          applyKioskUi()
        }
      }
    }
  }

  private fun clearKioskUi() {
    // Cancels any pending kiosk relaunch so that the activity stops returning itself to the front
    // once kiosk mode is off.
    kioskReturnRunnable?.let { kioskReturnHandler.removeCallbacks(it) }
    kioskReturnRunnable = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(true)
      window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
    } else {
      @Suppress("DEPRECATION")
      window.decorView.setOnSystemUiVisibilityChangeListener(null)
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
  }

  override fun onDestroy() {
    kioskReturnRunnable?.let { kioskReturnHandler.removeCallbacks(it) }
    kioskReturnRunnable = null
    // The flag is static, so it is reset here to keep a later instance from starting in kiosk
    // mode.
    if (kioskModeEnabled) kioskModeEnabled = false
    try {
      super.onDestroy()
    } catch (e: Throwable) {
      // A SecurityException, a RuntimeException caused by one, or a message or cause naming
      // BLUETOOTH_SCAN is logged and swallowed; anything else is rethrown. Only in the swallowed
      // case does the cleanup below run.
      val isBluetoothScan = (e is SecurityException) ||
        (e is RuntimeException && e.cause is SecurityException) ||
        e.message?.contains("BLUETOOTH_SCAN") == true ||
        e.cause?.message?.contains("BLUETOOTH_SCAN") == true
      if (isBluetoothScan) {
        Log.w(TAG, "super.onDestroy() SecurityException (BLUETOOTH_SCAN): ${e.message}")
      } else throw e
    }
    restoreRunnable?.let { restoreHandler.removeCallbacks(it) }
    restoreRunnable = null
    displayManager?.unregisterDisplayListener(displayListener)
    dismissSecondaryScreen()
    // A newer activity may already have replaced instance in its own onCreate, so the reference is
    // cleared only while it still points here.
    if (instance === this) instance = null
  }

  /** Sets the framework's mCalled flag via reflection, walking up the class hierarchy; used when super.onResume() threw. */
  private fun setActivityMCalledViaReflection(): Boolean {
    // Starts at the runtime class and moves up one superclass per missing field. Any other
    // exception, such as denied access, ends the walk with false, and so does reaching the top of
    // the hierarchy.
    var c: Class<*>? = javaClass
    while (c != null) {
      try {
        val f = c.getDeclaredField("mCalled")
        f.isAccessible = true
        f.setBoolean(this, true)
        return true
      } catch (_: NoSuchFieldException) {
        c = c.superclass
      } catch (_: Exception) {
        return false
      }
    }
    return false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so that companion calls made during creation already reach this
    // activity.
    instance = this
    // The fragment factory has to be in place before super.onCreate, because saved fragments are
    // restored during that call.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    super.onCreate(savedInstanceState)
    displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    displayManager?.registerDisplayListener(displayListener, null)
  }

  /**
   * super.onResume() can throw a SecurityException when a Settings key read is denied.
   * The rest of onResume still has to run: set mCalled and call reactDelegate.onResume().
   */
  override fun onResume() {
    try {
      super.onResume()
    } catch (e: Throwable) {
      // A call is treated as a denied settings read when it throws a SecurityException, a
      // RuntimeException caused by one or mentioning "Settings key", or any other throwable whose
      // message mentions it.
      val isSettingsKeyException = when (e) {
        is SecurityException -> true
        is RuntimeException -> e.cause is SecurityException || e.message?.contains("Settings key") == true
        else -> e.message?.contains("Settings key") == true
      }
      if (!isSettingsKeyException) throw e
      Log.w(TAG, "super.onResume() SecurityException (OEM settings read): ${e.message}")
      if (!setActivityMCalledViaReflection()) {
        Log.w(TAG, "Could not set mCalled; activity may be in inconsistent state on this device")
      }
      reactActivityDelegate.onResume()
    }
    // Set before the restore so that its resumed check passes.
    activityResumed = true
    restoreSecondaryScreenIfNeeded()
    // Retries a pin that was requested while the activity was not resumed, or that failed earlier.
    if (pendingPin && !applicationPinned) startLockTaskIfNeeded()
  }

  override fun onPause() {
    // Cleared before super.onPause so that a restore still queued returns without showing
    // anything.
    activityResumed = false
    try {
      super.onPause()
    } catch (e: Exception) {
      Log.w(TAG, "super.onPause() failed", e)
    }
  }

  /** super.onWindowFocusChanged can throw a SecurityException on a denied Settings key read; the delegate is then called directly. */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    try {
      super.onWindowFocusChanged(hasFocus)
    } catch (e: Throwable) {
      val isSettingsKeyException = when (e) {
        is SecurityException -> true
        is RuntimeException -> e.cause is SecurityException || e.message?.contains("Settings key") == true
        else -> e.message?.contains("Settings key") == true
      }
      if (!isSettingsKeyException) throw e
      Log.w(TAG, "super.onWindowFocusChanged() SecurityException (OEM settings read)", e)
      reactActivityDelegate.onWindowFocusChanged(hasFocus)
    }
    // On regaining focus, the secondary screen is restored if needed and the kiosk bars are hidden
    // again.
    if (hasFocus) {
      restoreSecondaryScreenIfNeeded()
      if (kioskModeEnabled) applyKioskUi()
    }
  }

  companion object {
    private const val TAG = "MainActivity"
    private const val SECONDARY_SCREEN_RESTORE_DELAY_MS = 500L
    /**
     * The most recently created activity; companion functions act on it and do nothing on it while
     * it is null.
     */
    private var instance: MainActivity? = null
    /**
     * Written through the companion functions and read on the UI thread, so these flags are
     * volatile.
     */
    @Volatile private var kioskModeEnabled = false
    @Volatile private var pendingPin = false
    @Volatile private var applicationPinned = false

    @JvmStatic
    fun setKioskModeEnabled(enabled: Boolean) {
      kioskModeEnabled = enabled
      instance?.runOnUiThread {
        if (enabled) {
          instance?.applyKioskUi()
        } else {
          instance?.clearKioskUi()
        }
      }
    }

    @JvmStatic
    fun pinApplicationOnce() {
      // Once a pin is recorded this does nothing; otherwise the request stays pending until
      // startLockTaskIfNeeded sees lock task mode active.
      if (applicationPinned) return
      pendingPin = true
      instance?.runOnUiThread { instance?.startLockTaskIfNeeded() }
    }

    @JvmStatic
    fun unpinApplication() {
      // Clears all three flags, so unpinning also turns off kiosk mode.
      pendingPin = false
      applicationPinned = false
      kioskModeEnabled = false
      instance?.runOnUiThread {
        instance?.stopLockTaskIfNeeded()
        instance?.clearKioskUi()
      }
    }

    /**
     * Checked at scheduling, at run time and inside showCustomerScreen, so suppression takes
     * effect at any stage.
     */
    @Volatile private var isSecondaryScreenSuppressed = false

    @JvmStatic
    fun suppressSecondaryScreen() {
      isSecondaryScreenSuppressed = true
      instance?.runOnUiThread { instance?.dismissSecondaryScreen() }
    }

    @JvmStatic
    fun restoreSecondaryScreen() {
      isSecondaryScreenSuppressed = false
      instance?.runOnUiThread { instance?.restoreSecondaryScreenIfNeeded() }
    }

    @JvmStatic
    fun setSoftInputAdjustPan() {
      instance?.runOnUiThread {
        instance?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
      }
    }

    @JvmStatic
    fun setSoftInputAdjustResize() {
      instance?.runOnUiThread {
        instance?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
      }
    }

    /**
     * Brings MainActivity to the front: through the running activity when there is one,
     * otherwise through the application context in a new task.
     */
    @JvmStatic
    fun bringVelrirenToFront(context: Context) {
      // The instance is read once, so the same activity is used for the null check and the launch.
      val activity = instance
      if (activity != null) {
        activity.runOnUiThread {
          try {
            val intent = Intent(activity, MainActivity::class.java).apply {
              addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            activity.startActivity(intent)
            Log.w(TAG, "bringVelrirenToFront via activity")
          } catch (e: Exception) {
            Log.w(TAG, "bringVelrirenToFront via activity failed", e)
          }
        }
        return
      }
      try {
        val appContext = context.applicationContext
        val intent = Intent(appContext, MainActivity::class.java).apply {
          // NEW_TASK is needed because the application context is not an activity.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        appContext.startActivity(intent)
        Log.w(TAG, "bringVelrirenToFront via application context")
      } catch (e: Exception) {
        Log.w(TAG, "bringVelrirenToFront via context failed", e)
      }
    }
  }

  /**
   * Debounces restores: each call cancels the pending runnable and schedules a new one 500 ms
   * later. For example, a resume followed by a focus change 100 ms later gives one attempt, 600 ms
   * after the resume.
   */
  private fun restoreSecondaryScreenIfNeeded() {
    if (isSecondaryScreenSuppressed || !activityResumed) return
    restoreRunnable?.let { restoreHandler.removeCallbacks(it) }
    val runnable = Runnable {
      restoreRunnable = null
      // The conditions are checked again because pause, suppression or finishing may have happened
      // during the delay.
      if (isSecondaryScreenSuppressed || !activityResumed || isFinishing) return@Runnable
      val presentationDisplays = displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: return@Runnable
      // The first presentation-category display that passes isValidSecondaryDisplay is used.
      val secondary = presentationDisplays.firstOrNull { isValidSecondaryDisplay(it) } ?: return@Runnable
      val presentation = customerPresentation
      if (presentation == null || !presentation.isShowing) {
        showCustomerScreen(secondary)
      }
    }
    restoreRunnable = runnable
    restoreHandler.postDelayed(runnable, SECONDARY_SCREEN_RESTORE_DELAY_MS)
  }

  private fun isValidSecondaryDisplay(display: Display): Boolean {
    // The default display is excluded even if it carries the presentation flag.
    return display.displayId != Display.DEFAULT_DISPLAY &&
      (display.flags and Display.FLAG_PRESENTATION) != 0
  }

  private fun showCustomerScreen(display: Display) {
    if (isSecondaryScreenSuppressed || !activityResumed) return
    try {
      val existing = customerPresentation
      if (existing != null && existing.isShowing) return

      // Clears a presentation that is no longer showing, and any pending restore, before a new one
      // is created.
      dismissSecondaryScreen()
      val presentation = CustomerPresentation(this, display)
      presentation.show()
      // A presentation without a React surface is released and not kept, so a later restore will
      // try again.
      if (!presentation.hasSurface()) {
        Log.w(TAG, "customer presentation started without a React surface")
        presentation.release()
        customerPresentation = null
        return
      }
      customerPresentation = presentation
    } catch (e: Exception) {
      Log.w(TAG, "showCustomerScreen failed", e)
      customerPresentation = null
    }
  }

  /**
   * Release is tried first and dismiss only if release throws; the reference is cleared in every
   * case, so the next show starts fresh.
   */
  private fun dismissSecondaryScreen() {
    restoreRunnable?.let { restoreHandler.removeCallbacks(it) }
    restoreRunnable = null
    try {
      customerPresentation?.release()
    } catch (e: Exception) {
      Log.w(TAG, "dismissSecondaryScreen failed", e)
      try {
        customerPresentation?.dismiss()
      } catch (e2: Exception) {
        Log.w(TAG, "dismiss fallback failed", e2)
      }
    }
    customerPresentation = null
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "velriren"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  /**
   * Forwards each configuration change as a broadcast with action "onConfigurationChanged",
   * carrying the new Configuration in the "newConfig" extra.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
      super.onConfigurationChanged(newConfig)
      val intent = Intent("onConfigurationChanged")
      intent.putExtra("newConfig", newConfig)
      sendBroadcast(intent)
  }
}
