package co.uk.zaltevel.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import co.uk.zaltevel.R;
import co.uk.zaltevel.activity.LFSSplashActivity;

/**
 * Receives push messages as Intents whose extras are the message's fields. Each one is posted as
 * a notification that opens the splash screen with those extras. While the app is in the
 * background the message is also stored, one "key=value" line per extra, for the splash screen to
 * read when it comes back.
 */
public class MessageReceivingService extends Service {
	public static SharedPreferences savedValues;

	@Override
	public void onCreate() {
		super.onCreate();
		savedValues = getSharedPreferences("MessageReceivingService", MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null && !extras.isEmpty()) {
			if (LFSSplashActivity.inBackground)
				saveMessage(extras);
			postNotification(extras);
		}
		return START_NOT_STICKY;
	}

	private void saveMessage(Bundle extras) {
		String linesKey = getString(R.string.lines_of_message_count);
		String missedKey = getString(R.string.num_of_missed_messages);
		int lines = savedValues.getInt(linesKey, 0);
		SharedPreferences.Editor editor = savedValues.edit();
		for (String key : extras.keySet())
			editor.putString("MessageLine" + lines++, key + "=" + extras.get(key));
		editor.putInt(linesKey, lines);
		editor.putInt(missedKey, savedValues.getInt(missedKey, 0) + 1);
		editor.commit();
	}

	private void postNotification(Bundle extras) {
		Intent intent = new Intent(this, LFSSplashActivity.class);
		intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.push_btn)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(extras.getString("message"))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.string.notification_number, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
