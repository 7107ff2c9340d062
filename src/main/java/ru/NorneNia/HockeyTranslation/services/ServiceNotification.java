/*
 * A foreground Android service that keeps an ongoing status notification and, on a timer, reads
 * entries from NotificationStore and posts a notification for each new record through
 * MentionNotifier. Incoming intents carry an int extra under a configured key. A value of 1 clears
 * the store and stops the service, and 2 restarts the timer. Any other value registers a screen
 * receiver and restarts the timer while the store holds entries, or stops the service when it is
 * empty. onCreate must run first, because it sets the context, logger, key strings and resources
 * that every other method reads. Each method records a step label and passes exceptions to
 * ErrorReporter, so failures are logged rather than thrown.
 */
package ru.NorneNia.HockeyTranslation.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.MentionNotifier;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;

public class ServiceNotification extends Service {
	
	private Context context;
	private ErrorReporter logger;
	/**
	 * Prepended to every error location. It stays empty until onCreate loads it.
	 */
	private String logPrefix = "";
	private ConfigStrings keyStrings;
	private Resources resources;
	/**
	 * Holds the only active timer. scheduleCheck cancels the previous one before creating a
	 * replacement, so checks never run on two timers at once.
	 */
	private Timer timer = null;
	private NotificationManager notificationManager;
	private NotificationStore store;
	private ScreenReceiver screenReceiver;
	/**
	 * Id of the ongoing foreground notification, reused by startForeground, by each repost in
	 * checkNotifications and by cancel in onDestroy.
	 */
	private final int notificationId = 105; 
	
	/**
	 * Builds the ongoing notification, with one button that restarts the timer and one that shuts
	 * the service down. Returns null if any step throws.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private Notification buildNotification() {
		String step = "";
		String location = logPrefix + keyStrings.getString2(51);
		try {
			step = "1";
			String notificationKey = keyStrings.getString2(42);

			step = "2";
			// Both buttons send an intent back to this service, so a tap arrives in onStartCommand
			// and then handleCommand with operation 1 or 2.
			Intent closeIntent = new Intent(context, ServiceNotification.class);
			closeIntent.putExtra(notificationKey, 1);
			// The request codes 500 and 501 differ because intent extras do not make
			// PendingIntents distinct. With one shared code, the second intent would replace the
			// first. FLAG_CANCEL_CURRENT drops any earlier PendingIntent before each rebuild.
			PendingIntent closePendingIntent = PendingIntent.getService(context, 500, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			step = "3";
			Intent updateIntent = new Intent(context, ServiceNotification.class);
			updateIntent.putExtra(notificationKey, 2);
			PendingIntent updatePendingIntent = PendingIntent.getService(context, 501, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			step = "4";
			String channelId = "channel_service_hockey";
			String channelName = resources.getString(R.string.channel_service_name);
			String channelDescription = resources.getString(R.string.channel_service_description);
			// The channel must exist before a builder that targets channelId posts the
			// notification on Android 8 and later.
			createChannel(channelId, channelName, channelDescription);
			
			step = "5";
			String titleString = resources.getString(R.string.mention_monitoring_title);
			String contentString = resources.getString(R.string.mention_content_text);
			Notification notification;
			step = "6";
			// Notification.Builder(context, channelId) needs API 26. Older devices use the compat
			// builder, which has no channel.
			if (AppUtils.isOreoOrLater()) {
				step = "7";
				Notification.Builder oreoBuilder = new Notification.Builder(context, channelId)
						.setContentTitle(titleString)
						.setContentText(contentString)
						.setTicker(resources.getString(R.string.app_name))
						.setSmallIcon(R.mipmap.ic_transparent)
						.setOngoing(true)
						.setAutoCancel(false)
						.setUsesChronometer(true)
						.setStyle(new Notification.BigTextStyle().bigText(contentString))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
						.addAction(new Notification.Action(R.drawable.icon_update, resources.getString(R.string.mention_action_update), updatePendingIntent))
						.addAction(new Notification.Action(R.drawable.icon_close, resources.getString(R.string.mention_action_cancel), closePendingIntent))
						.setSound(null)
						.setVibrate(null);
				step = "8";
				notification = oreoBuilder.build();
			} else {
				step = "9";
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setContentTitle(titleString)
						.setContentText(contentString)
						.setTicker(resources.getString(R.string.app_name))
						.setOngoing(true)
						.setAutoCancel(false)
						.setUsesChronometer(true)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(contentString))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
						.addAction(new NotificationCompat.Action(R.drawable.icon_update, resources.getString(R.string.mention_action_update), updatePendingIntent))
						.addAction(new NotificationCompat.Action(R.drawable.icon_close, resources.getString(R.string.mention_action_cancel), closePendingIntent))
						.setSound(null)
						.setVibrate(null);
				step = "10";
				// The transparent small icon is used from Lollipop onward. Earlier versions get
				// the launcher icon instead.
				if (AppUtils.isLollipopOrLater()) {
					builder.setSmallIcon(R.mipmap.ic_transparent);	
				} else {
					builder.setSmallIcon(R.mipmap.ic_launcher_round);
				}
				step = "11";
				notification = builder.build();
			}
			return notification;
		} catch (Exception e) {
			logger.reportError(location, step, e);
			return null;
		}
	}	
	
	/**
	 * Turns one record into display text: the icon text, a space only if the icon text was
	 * non-empty, the section, three spaces, and the description. For example, icon "A", section
	 * "2" and description "goal" give "A 2   goal". A missing icon gives "2   goal". Returns "" on
	 * error.
	 */
	private String formatRecord(JSONObject record) {
		String step = "";
		String location = logPrefix + keyStrings.getString2(45);
		try {
			step = "1";
			StringBuilder sb = new StringBuilder();
			
			step = "2";
			String icon = record.has("record_icon_text") ? record.getString("record_icon_text") : "";
			sb.append(icon);

			step = "3";
			String period = "";
			if (record.has("record_section")) {
				period = record.getString("record_section");
			}
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(period).append("   ");

			step = "4";
			String line = "";
			if (record.has("record_description")) {
				line = record.getString("record_description");
			}
			sb.append(line);
			
			step = "5";
			return sb.toString();
		} catch (Exception e) {
			logger.reportError(location, step, e);
			return "";
		}		
	}
	
	/**
	 * Every entry point ends up here: start commands, notification button taps and screen
	 * broadcasts. A fresh NotificationStore is created on each call.
	 */
	private void handleCommand(Intent intent) {
		String step = "";
		String location = logPrefix + keyStrings.getString2(3);
		try {
			step = "1";
			store = new NotificationStore(context);
			
			String notificationKey = keyStrings.getString2(42);
			step = "2";
			int operationId = 0;
			// A missing extras bundle, or a missing key, leaves operationId at 0 and so takes the
			// default branch. Screen broadcasts always arrive this way.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				operationId = extras.getInt(notificationKey, 0);
			}
			
			step = "3";
			switch (operationId) {
				case 1:
					step = "4.1";
					// The store is cleared before stopping, so a later start finds no entries and
					// stops again unless new ones are added.
					store.clear();
					
					step = "4.2";
					stopForeground(true);
					
					step = "4.3";
					stopSelf();
					break;
				case 2:
					step = "5.1";
					scheduleCheck();
					
					break;
				default:
					step = "6.1";
					if (store.getCount() > 0) {
						step = "6.2"; 
						// Any earlier receiver is unregistered before a new one is registered, so
						// repeated calls leave only one registration.
						if (screenReceiver != null) {
							context.unregisterReceiver(screenReceiver);
							screenReceiver = null;
						}

						step = "6.3"; 
						// Screen on, screen off, unlock and shutdown each call handleCommand
						// again, which restarts the timer for as long as entries remain.
						screenReceiver = new ScreenReceiver();
						IntentFilter screenChangeFilter = new IntentFilter(); 
						screenChangeFilter.addAction(Intent.ACTION_SCREEN_ON); 
						screenChangeFilter.addAction(Intent.ACTION_SCREEN_OFF); 
						screenChangeFilter.addAction(Intent.ACTION_USER_PRESENT);
						screenChangeFilter.addAction(Intent.ACTION_SHUTDOWN);
						context.registerReceiver(screenReceiver, screenChangeFilter);
						step = "6.4"; 
						scheduleCheck(); 
					} else {
						step = "6.5";
						stopForeground(true);

						step = "6.6";
						stopSelf();
					}
					break;
			}
		} catch (Exception e) {
			logger.reportError(location, step, e);
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	    
	
    /**
     * An inner class, so it reaches the service's handleCommand and its fields directly.
     */
    class ScreenReceiver extends BroadcastReceiver { 
         @Override 
         public void onReceive(Context context, Intent intent) { 
     		 handleCommand(intent);
         } 
    }	 
	

	/**
	 * Creates a group and a channel with minimum importance and no sound, vibration or lights.
	 * Re-creating them with the same ids on every notification rebuild does not add new channels.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel(String channelId, 
			                   String channelName, 
			                   String channelDescription) {
		String step = "";
		String location = logPrefix + keyStrings.getString2(39);
		try {
			step = "1";
			if (AppUtils.isOreoOrLater()) {
				step = "2";
				if (notificationManager != null) {
					NotificationChannelGroup channelGroup = 
							new NotificationChannelGroup("channel_service_group_hockey", 
											            resources.getString(R.string.app_name));
					notificationManager.createNotificationChannelGroup(channelGroup);
					
					step = "3";
					NotificationChannel notificationChannel = 
							new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
					notificationChannel.enableVibration(false);
					notificationChannel.enableLights(false);
					notificationChannel.setSound(null, null);
					notificationChannel.setDescription(channelDescription);
					notificationChannel.setGroup("channel_service_group_hockey");
					
					step = "4";
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}
		} catch (Exception e) {
			logger.reportError(location, step, e);
		}
	}
	
	
	/**
	 * Sets up the shared fields, enters the foreground with the ongoing notification, and starts
	 * the first timer. Any exception is reported under a fixed location code.
	 */
	@Override
	public void onCreate() {
		String step = "";
		try {
			step = "1";
			super.onCreate();
			context = getApplicationContext();
			logger = new ErrorReporter(context);
			keyStrings = new ConfigStrings(context);
			resources = context.getResources();

			step = "2";
			logPrefix = keyStrings.getString2(36);

			step = "3";
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The store is created here so scheduleCheck can read its update interval instead of
			// falling back to 30 seconds.
			store = new NotificationStore(context);
			
			Notification notification = buildNotification();

			step = "4";
			startForeground(notificationId, notification);
			
			step = "5";
			scheduleCheck();
		} catch (Exception e) {
			logger.reportError("014", step, e);
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (screenReceiver != null) {
			context.unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		
		if (timer != null) {
			timer.cancel();
		}
		// Removes the ongoing notification after the receiver is unregistered and the timer is
		// stopped, so no further checks post anything.
		notificationManager.cancel(notificationId);
		stopSelf();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// If the process is killed, the system restarts the service and delivers the last intent
		// again, so the last requested operation runs once more.
		return START_REDELIVER_INTENT;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	
	/**
	 * Runs checkNotifications on a Timer background thread. The first run comes after one second,
	 * then it repeats every getUpdateTime() seconds, or every 30 seconds with no store. For
	 * example, 15 gives a 15000 ms period.
	 */
	private void scheduleCheck() {
		String location = logPrefix + keyStrings.getString2(50);
		String step = null;
		try {
			step = "1";
			if (timer != null) {
				timer.cancel();
			}
			
			step = "2";
			timer = new Timer();
			CheckTask task = new CheckTask();
			
			step = "3";
			int seconds = store == null ? 30 : store.getUpdateTime();

			step = "4";
			timer.schedule(task, 1000, seconds * 1000);
		} catch (Exception e) {
			logger.reportError(location, step, e);
		}
	}

	
	/**
	 * Runs on the timer thread, not the main thread.
	 */
	class CheckTask extends TimerTask {
		@Override
	    public void run() {
	    	checkNotifications();
	    }
	}

	
	/**
	 * Runs on each timer tick. For every stored entry with a positive notification_id, it posts
	 * its newest records and then reposts the ongoing notification.
	 */
	private void checkNotifications() {
		String step = "";
		String location = logPrefix + keyStrings.getString2(6);
		try {
			step = "1";
			// Without a network the tick ends here, and the next tick tries again.
			if (!AppUtils.isNetworkAvailable(context)) {
				return;
			}
			
			boolean allInOne = store.isEventAllInOne();

			step = "4";
			JSONArray notifications = store.getNotifications();
			
			step = "5";
			for (int i = 0; i < notifications.length(); i++) {
				step = "6";
				JSONObject notification = notifications.getJSONObject(i);
				
				step = "7";
				String notificationTitle = "";
				if (notification.has("page_title_mimi")) {
					notificationTitle = notification.getString("page_title_mimi");
				}
				step = "7.1";
				if (notification.has("total_title")) {
					notificationTitle += " [" + notification.getString("total_title") + "]";
				}
				
				step = "8";
				// This local id shadows the field, so the repost at the end uses
				// this.notificationId.
				int notificationId = -1;
				if (notification.has("notification_id")) {
					notificationId = notification.getInt("notification_id");
				}
				
				step = "9";
				String notificationURL = "";
				if (notification.has("notification_url")) {
					notificationURL = notification.getString("notification_url");
				}
				
				step = "10";
				// The last shown text is compared with each new text to avoid posting the same
				// content twice. The default "*" makes the first record count as new.
				String notificationText = "*";
				if (notification.has("notification_text")) {
					notificationText = notification.getString("notification_text");
				}

				step = "11";
				int notificationIndex = 0;
				if (notification.has("notification_index")) {
					notificationIndex = notification.getInt("notification_index");
				}
				
				step = "12";
				if (notificationId > 0) {
					StringBuilder lines = new StringBuilder();
					if (notification.has("translation")) {
						JSONArray records = notification.getJSONArray("translation");
						// In combined mode, each entry shows its last records in one notification
						// under the entry's own id, so each post replaces the previous one.
						if (allInOne) {
							step = "13";
							// only the last three records go into one notification
							for (int j = records.length() - 3 < 0 ? 0 : records.length() - 3; j < records.length(); j++) {
								step = "14";
								JSONObject record = records.getJSONObject(j);
								
								if (lines.length() > 0) {
									lines.append("\n\n");
								}
								step = "15";
								lines.append(formatRecord(record));
							}
							
							step = "16";
							if (lines.length() > 0) {
								step = "17";
								String recordsFormatted = lines.toString();
								
								step = "18";
								if (AppUtils.isValidString(recordsFormatted) && !notificationText.equals(recordsFormatted)) {
									MentionNotifier notifier = new MentionNotifier(context);
									notifier.setNotificationData(notificationId, notificationURL);
									notifier.setTitleAndContent(notificationTitle, recordsFormatted);
									
									step = "19";
									notifier.showNotification();
		
									step = "20";
									// Stores the combined text as the last shown text and resets
									// the index to 0.
									store.updateNotification(notificationId, recordsFormatted, 0);
								}
							}			
						} else {
							step = "21";
							// An index of 0 means "start at the newest record". For example, with
							// 5 records only j=4 is shown.
							if (notificationIndex == 0) {
								notificationIndex = records.length() - 1;
							}

							step = "22";
							for (int j = notificationIndex; j < records.length(); j++) {
								step = "23";
								String recordText = "";
								
								step = "24";
								// Builds a separate id for each record by appending the record
								// index to the entry id as digits. For example, entry 12 and
								// record 3 give 123.
								int internalId = Integer.valueOf(String.valueOf(notificationId) + j);
								
								step = "25";
								JSONObject record = records.getJSONObject(j);
								
								step = "26";
								recordText = formatRecord(record);
								
								step = "27";
								if (AppUtils.isValidString(recordText) && !notificationText.equals(recordText)) {
									step = "28";
									MentionNotifier notifier = new MentionNotifier(context);
									notifier.setNotificationData(internalId, notificationURL);
									notifier.setTitleAndContent(notificationTitle, recordText);
									
									step = "29";
									notifier.showNotification();
		
									step = "30"; 
									// Saves the text and index of the record just shown. The next
									// tick starts from that record and skips it when its text is
									// unchanged.
									store.updateNotification(notificationId, recordText, j);
								}
							}							
						}
					}

					step = "31";
					// Rebuilt and reposted once for each entry with a positive id.
					Notification normalNotification = buildNotification();					
					notificationManager.notify(this.notificationId, normalNotification);
				}
			}
		} catch (Exception e) {
			logger.reportError(location, step, e);
		}
	}
}
