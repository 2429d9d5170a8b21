/*
 * Gives React Native its native host and the packages it loads. The anonymous ReactNativeHost
 * supplies nine packages, and each package contributes the native modules that JS can call. The
 * ReactHost is built from the same host's instance manager the first time it is asked for.
 */
package app.velriren

import android.app.Application

import app.velriren.debug.DebugPackage
import app.velriren.device.DevicePackage
import app.velriren.deviceinfo.DeviceInformationPackage
import app.velriren.mastercard.MastercardPackage
import app.velriren.payment.PaymentPackage
import app.velriren.printer.PrinterPackage
import app.velriren.scanner.ScannerPackage
import app.velriren.syvivia.SyviviaPackage
import app.velriren.usbhost.UsbHostPackage

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  private val nativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        // Builds a new list of new package objects on each call. A module whose package is not
        // listed here cannot be reached from JS.
        override fun getPackages(): List<ReactPackage> =
            listOf(
                DebugPackage(),
                DevicePackage(),
                DeviceInformationPackage(),
                MastercardPackage(),
                PaymentPackage(),
                PrinterPackage(),
                ScannerPackage(),
                SyviviaPackage(),
                UsbHostPackage())
      }

  /**
   * Not built until getReactHost first runs, and it reuses the instance manager of the host above.
   */
  private val host: ReactHost by lazy { ReactHost(nativeHost.reactInstanceManager) }

  override fun getReactNativeHost(): ReactNativeHost = nativeHost

  override fun getReactHost(): ReactHost = host
}
