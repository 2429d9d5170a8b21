/* Stand-in for the card-reader SDK's MMXConnectionType: the transports of broker-reached readers. */
package com.syvivia.mobile.android.mtusdk.mmx;

public enum MMXConnectionType {
    MQTT
}
