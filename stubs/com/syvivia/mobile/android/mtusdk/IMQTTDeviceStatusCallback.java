/* Stand-in for the card-reader SDK's IMQTTDeviceStatusCallback: hears of readers that appear on or leave an MQTT broker. */
package com.syvivia.mobile.android.mtusdk;

public interface IMQTTDeviceStatusCallback {
    void OnConnected(String devicePath);

    void OnDisconnected(String devicePath);
}
