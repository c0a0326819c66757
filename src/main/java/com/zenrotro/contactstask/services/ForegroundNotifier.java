/*
 * Wraps a service as a Context and, on Android O and later, promotes it to the foreground with a
 * minimum-priority ongoing notification. The notification opens MainActivity when tapped.
 * Promotion is skipped when the app is exempt from battery optimizations. start() promotes the
 * service; demoteFromForeground() removes the notification, but only if a promotion actually
 * happened. NotificationConfig supplies the icon, the notification id, and the string resources
 * for the title and text.
 */
package com.zenrotro.contactstask.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.MainActivity;

import app.filter.NotificationChannels;

import java.lang.ref.WeakReference;

public class ForegroundNotifier extends ContextWrapper {

	private NotificationConfig config;
	/**
	 * Held weakly so the notifier does not keep the service alive; every use checks for null.
	 */
	private WeakReference<Service> serviceRef;
	/**
	 * Set only after startForeground succeeds. It keeps demote from calling stopForeground on a
	 * service that was never promoted.
	 */
	private boolean foregroundStarted;

	public ForegroundNotifier(Service service, NotificationConfig config) {
		super(service);
		this.config = config;
		serviceRef = new WeakReference<>(service);
	}

	private void promoteToForeground() {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.O) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// An app that is exempt from battery optimizations skips the foreground notification
			// entirely, and foregroundStarted stays false.
			if (pm.isIgnoringBatteryOptimizations(getPackageName()))
				return;

			NotificationChannels.ChannelSpec channel = NotificationChannels.ChannelSpec.ONGOING;
			// On O and later, a notification needs an existing channel, so the channel is created
			// before it is built.
			NotificationChannels.createChannel(this, channel);

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(this, channel.getChannelId())
							.setSmallIcon(config.getSmallIconRes())
							.setContentText(config.getText(this))
							.setContentTitle(config.getTitle(this))
							.setStyle(new NotificationCompat.BigTextStyle()
									.bigText(config.getTitle(this)))
							.setPriority(NotificationCompat.PRIORITY_MIN)
							.setCategory(NotificationCompat.CATEGORY_SERVICE);

			int color;
			if (sdk >= Build.VERSION_CODES.M) {
				color = getResources().getColor(R.color.colorAccent, null);
			} else {
				@SuppressWarnings("deprecation")
				int clr = getResources().getColor(R.color.colorAccent);
				color = clr;
			}
			builder.setColor(color);

			try {
				Intent showTaskIntent = new Intent(this, MainActivity.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addParentStack(MainActivity.class);
				stackBuilder.addNextIntent(showTaskIntent);
				// The pending intent opens MainActivity on top of its declared parent stack. It is
				// immutable, so receivers cannot fill in its intent.
				PendingIntent pendingIntent =
						stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				builder.setContentIntent(pendingIntent);
			} catch (Exception ignored) {
			}

			Service svc = serviceRef.get();
			// If the service has already been collected, nothing is posted and the flag stays
			// false.
			if (svc != null) {
				svc.startForeground(config.getNotificationId(), builder.build());
				foregroundStarted = true;
			}
		}
	}

	public void demoteFromForeground() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Service svc = serviceRef.get();
			if (svc != null && foregroundStarted) {
				// True removes the notification together with the foreground state.
				svc.stopForeground(true);
			}
		}
	}

	public void start() {
		promoteToForeground();
	}

	/**
	 * Holds raw resource ids; title and text are resolved against whatever Context is passed in at
	 * build time.
	 */
	protected static class NotificationConfig {
		private int smallIconRes;
		private int textRes;
		private int titleRes;
		private int notificationId;

		public NotificationConfig(int smallIconRes, int textRes, int titleRes, int notificationId) {
			this.smallIconRes = smallIconRes;
			this.textRes = textRes;
			this.titleRes = titleRes;
			this.notificationId = notificationId;
		}

		public int getSmallIconRes() {
			return smallIconRes;
		}

		public int getNotificationId() {
			return notificationId;
		}

		public String getTitle(Context con) {
			return con.getString(titleRes);
		}

		public String getText(Context con) {
			return con.getString(textRes);
		}
	}
}
