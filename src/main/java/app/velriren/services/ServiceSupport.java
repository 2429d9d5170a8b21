package app.velriren.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.velriren.R;
import app.velriren.common.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * What the app's foreground services share: the notification on the app's channel, and settings
 * kept as a JSON object under one key of the app's preferences.
 */
final class ServiceSupport {
	private ServiceSupport() {
	}

	static Notification notification(Context context, String title, String text, String ticker) {
		String channelId = context.getString(R.string.channel_id);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					context.getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(context.getString(R.string.channel_description));
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker)
				.setOngoing(true)
				.build();
	}

	/**
	 * Starts the foreground service; a non-empty request is kept as its settings first.
	 */
	static void start(Context context, Class<?> service, String key, String request) throws JSONException {
		if (request != null && !request.trim().isEmpty()) {
			configure(context, key, request);
		}
		Context appContext = context.getApplicationContext();
		appContext.startForegroundService(new Intent(appContext, service));
	}

	static void stop(Context context, Class<?> service) {
		Context appContext = context.getApplicationContext();
		appContext.stopService(new Intent(appContext, service));
	}

	/**
	 * The settings kept under the key; an empty object when none were kept.
	 */
	static JSONObject settings(Context context, String key) {
		String kept = Utilities.getSharedPreference(context, key);
		try {
			return kept == null ? new JSONObject() : new JSONObject(kept);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Merges the request's keys into the kept settings. A request that is not a JSON object throws
	 * and changes nothing.
	 */
	static void configure(Context context, String key, String request) throws JSONException {
		JSONObject update = new JSONObject(request);
		JSONObject settings = settings(context, key);
		Iterator<String> keys = update.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			settings.put(name, update.get(name));
		}
		Utilities.setSharedPreference(context, key, settings.toString());
	}
}
