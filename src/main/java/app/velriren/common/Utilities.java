/*
 * Keeps the app's preference store and turns the maps that payment services return into React
 * Native maps. Preferences are always opened through the application context under one file name,
 * so the Context a caller passes does not change which values it sees. Conversion is recursive:
 * putValue handles map entries and convertArray handles array elements, and both test types in the
 * same order. Both recurse into nested Maps, Lists, JSONObjects and JSONArrays.
 */
package app.velriren.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shared helpers: the app's one preferences file, and the conversion of the maps that the payment
 * services hand back into maps for JS.
 */
public final class Utilities {
	/**
	 * These keys hold the last location fix, stored as strings because the setter only takes
	 * strings.
	 */
	public static final String MONITORS_LATITUDE = "monitors_latitude";
	public static final String MONITORS_LONGITUDE = "monitors_longitude";
	public static final String MONITORS_ACCURACY = "monitors_accuracy";
	public static final String MONITORS_DATE = "monitors_date";

	private static final String PREFERENCES_NAME = "velriren_preferences";

	private Utilities() {
	}

	/**
	 * Returns null when the key was never set.
	 */
	public static String getSharedPreference(Context context, String key) {
		return preferences(context).getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public static void setSharedPreference(Context context, String key, String value) {
		// apply() updates the in-memory copy at once and writes to disk in the background.
		preferences(context).edit().putString(key, value).apply();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Strings, numbers, booleans and null are copied; nested maps, lists, JSONObject and JSONArray
	 * become nested maps and arrays; JSONObject.NULL becomes null. Anything else is sent as its text.
	 */
	public static WritableMap convertMapToWritableMap(Map<String, Object> map) {
		WritableMap writableMap = Arguments.createMap();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			putValue(writableMap, entry.getKey(), entry.getValue());
		}
		return writableMap;
	}

	private static WritableMap convertJsonObject(JSONObject object) {
		WritableMap writableMap = Arguments.createMap();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			putValue(writableMap, key, object.opt(key));
		}
		return writableMap;
	}

	@SuppressWarnings("unchecked")
	private static void putValue(WritableMap target, String key, Object value) {
		// JSONObject.NULL is compared by identity because it is the one sentinel object that opt
		// returns for a JSON null.
		if (value == null || value == JSONObject.NULL) {
			target.putNull(key);
		} else if (value instanceof Boolean) {
			target.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			target.putInt(key, (Integer) value);
		} else if (value instanceof Number) {
			target.putDouble(key, ((Number) value).doubleValue());
		} else if (value instanceof String) {
			target.putString(key, (String) value);
		} else if (value instanceof Map) {
			target.putMap(key, convertMapToWritableMap((Map<String, Object>) value));
		} else if (value instanceof JSONObject) {
			target.putMap(key, convertJsonObject((JSONObject) value));
		} else if (value instanceof List || value instanceof JSONArray) {
			target.putArray(key, convertArray(value));
		} else {
			target.putString(key, value.toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static WritableArray convertArray(Object list) {
		WritableArray array = Arguments.createArray();
		// The container type is checked again for the size and for each element read, so one loop
		// serves both. For example, a JSONArray holding Integer 1, "a" and JSONObject.NULL
		// produces pushInt(1), pushString("a") and pushNull().
		int size = list instanceof JSONArray ? ((JSONArray) list).length() : ((List<Object>) list).size();
		for (int i = 0; i < size; i++) {
			Object value = list instanceof JSONArray ? ((JSONArray) list).opt(i) : ((List<Object>) list).get(i);
			// These branches follow putValue's order, so a value converts the same way inside an
			// array as inside a map.
			if (value == null || value == JSONObject.NULL) {
				array.pushNull();
			} else if (value instanceof Boolean) {
				array.pushBoolean((Boolean) value);
			} else if (value instanceof Integer) {
				array.pushInt((Integer) value);
			} else if (value instanceof Number) {
				array.pushDouble(((Number) value).doubleValue());
			} else if (value instanceof String) {
				array.pushString((String) value);
			} else if (value instanceof Map) {
				array.pushMap(convertMapToWritableMap((Map<String, Object>) value));
			} else if (value instanceof JSONObject) {
				array.pushMap(convertJsonObject((JSONObject) value));
			} else if (value instanceof List || value instanceof JSONArray) {
				array.pushArray(convertArray(value));
			} else {
				array.pushString(value.toString());
			}
		}
		return array;
	}
}
