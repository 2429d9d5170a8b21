/*
 * Parses the JSON string given to start() into three notification strings for the monitor service,
 * and is Serializable so it can travel as an Intent extra.
 */
package app.velriren.device;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMonitorStartRequest implements Serializable {
	public DeviceMonitorStartRequest(String requestString) throws JSONException {
		// getString throws JSONException for a missing key, so an instance is created only with
		// all three fields set from JSON.
		JSONObject jsonObject = new JSONObject(requestString);
		notificationTitle = jsonObject.getString("notificationTitle");
		notificationText = jsonObject.getString("notificationText");
		notificationThicker = jsonObject.getString("notificationThicker");
	}
	
	public String notificationTitle = "";
	public String notificationText = "";
	public String notificationThicker = "";
}
