/*
 * Posts a silent, grouped notification that opens ActivityNoNavigation when tapped. The
 * constructor loads the texts from resources and, on API 26 and later, creates the notification
 * channel group and channel. setNotificationData and setTitleAndContent then replace the id, the
 * extra value, the title and the text, and only a later showNotification call sees these changes.
 * showNotification posts a group summary under id -200 on API 24 and later, then the main
 * notification under notificationId. Every failure goes to ErrorReporter with an error code and
 * the last step label reached.
 */
package ru.NorneNia.HockeyTranslation.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;

public class MentionNotifier {
    private Context context;
    private Service service;
    private Resources resources;
    private ErrorReporter errorLogger;
    private ConfigStrings strings;
    /**
     * Prefix of the error codes built in createChannel and showNotification, read from the config
     * strings during construction.
     */
    private String logTag;


    private String channelId;
    private String channelName;
    private String channelDescription;


    private String mentionTitle;
    private String mentionText;
    private String ticker;
    /**
     * Used both as the id passed to notify and as the PendingIntent request code; it is 100 unless
     * setNotificationData changes it.
     */
    private int notificationId;
    /**
     * Sent to the activity as an intent extra whose key comes from the config strings.
     */
    private String extraValue;

    /**
     * The text fields and the id get defaults before the try block, so a failure partway leaves
     * the rest as empty strings and id 100. step records the last step reached and is reported
     * with the exception.
     */
    public MentionNotifier(Context context) {
        this.context = null;
        this.service = null;
        this.resources = null;
        this.errorLogger = null;
        this.strings = null;

        this.channelId = "";
        this.channelName = "";
        this.channelDescription = "";

        this.mentionTitle = "";
        this.mentionText = "";
        this.ticker = "";
        this.notificationId = 100;
        this.extraValue = "";

        String step = "1";

        try
        {
            this.context = context;
            step = "2";
            this.errorLogger = new ErrorReporter(this.context);
            this.strings = new ConfigStrings(this.context);

            this.resources = this.context.getResources();
            this.logTag = this.strings.getString2(38);

            step = "3";
            this.channelId = "channel__hockey";
            this.channelName = this.resources.getString(R.string.channel_name);
            this.channelDescription = this.resources.getString(R.string.channel_description);

            // Called only after channelId, the channel name and description, strings, logTag and
            // errorLogger are set, because createChannel reads all of them.
            this.createChannel();

            step = "4";

            this.mentionTitle = this.resources.getString(R.string.mention_monitoring_title);
            this.mentionText = this.resources.getString(R.string.mention_content_text);
            this.ticker = "";

            step = "5";

        }
        catch (Exception e){
            this.errorLogger.reportError("015", step, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel()
    {
        // Built before the try, so an exception here is not caught by this method but reaches the
        // constructor's catch, which reports code "015" with step "3".
        String errorCode = this.logTag + this.strings.getString2(39);
        String step = null;

        try {
            step = "1";

            // Channels and channel groups exist only from API 26; on older versions this method
            // does nothing.
            if (AppUtils.isOreoOrLater())
            {
                // create android channel


                NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {

                    step = "2";

                    // The id of the group.
                    String group_id = "channel_group_hockey";
                    notificationManager.createNotificationChannelGroup(
                            new NotificationChannelGroup(group_id, this.resources.getString(R.string.app_name)));

                    step = "3";

                    // Minimum importance, with vibration, lights and sound off, keeps these
                    // notifications quiet. Android keeps a channel's importance and sound once the
                    // channel exists under an id, so edits here do not reach devices that already
                    // have channel__hockey.
                    NotificationChannel notificationChannel = new NotificationChannel(
                            this.channelId, this.channelName, NotificationManager.IMPORTANCE_MIN);

                    notificationChannel.enableVibration(false);
                    notificationChannel.enableLights(false);
                    notificationChannel.setSound(null, null);

                    notificationChannel.setDescription(this.channelDescription);

                    notificationChannel.setGroup(group_id);

                    step = "4";

                    notificationManager.createNotificationChannel(notificationChannel);

                }
            }
        }
        catch (Exception e)
        {
            this.errorLogger.reportError(errorCode, step, e);
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    public void showNotification() {
        String step = "";
        String errorCode = this.logTag + this.strings.getString2(41);

        try
        {
            step = "1";

            Notification notification;

            step = "2";

            String extraScreenMode = this.strings.getString2(4);
            String extraGameUrl = this.strings.getString2(13);

            step = "3";
            // The activity receives screen mode 100 and extraValue, each under a key taken from
            // the config strings.
            Intent intent = new Intent(this.context, ActivityNoNavigation.class);
            intent.putExtra(extraScreenMode, 100);
            intent.putExtra(extraGameUrl, this.extraValue);

            // The request code is notificationId, so each id gets its own PendingIntent;
            // FLAG_CANCEL_CURRENT cancels an earlier one with the same id so the new extras take
            // effect.
            final PendingIntent contentIntent = PendingIntent
                    .getActivity(this.context, this.notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            step = "4";
            boolean isNougatOrLater = AppUtils.isNougatOrLater();

            step = "5";
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 24 and later a summary is posted first under the fixed id -200. Every
            // notification with the mention_group key shares this one summary, and each call
            // replaces it instead of adding another.
            step = "6";
            // Add a notification group
            if (isNougatOrLater)
            {
                if (AppUtils.isOreoOrLater())
                {
                    step = "6.1";
                    Notification.Builder notificationBuilder = new Notification.Builder(this.context, this.channelId)
                            .setContentInfo(this.resources.getString(R.string.mention_group))
                            .setGroup(this.resources.getString(R.string.mention_group))
                            .setAutoCancel(true)
                            .setGroupSummary(true)
                            .setSmallIcon(R.mipmap.ic_transparent);


                    step = "6.2";

                    notification = notificationBuilder.build();
                }
                else
                {
                    step = "6.3";

                    // On API 24 and 25 the compat builder is used without a channel, since
                    // channels do not exist there.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context)
                            .setContentInfo(this.resources.getString(R.string.mention_group))
                            .setGroup(this.resources.getString(R.string.mention_group))
                            .setAutoCancel(true)
                            .setGroupSummary(true);

                    step = "6.4";

                    if (AppUtils.isLollipopOrLater())
                        notificationBuilder.setSmallIcon(R.mipmap.ic_transparent);
                    else
                        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

                    step = "6.5";

                    notification = notificationBuilder.build();
                }

                step = "6.6";

                if (notificationManager != null) {
                    notificationManager.notify(-200, notification);
                }

            }

            // Oreo and later build through the channel; older versions use the compat builder,
            // where sound and vibration are turned off on the builder itself because there is no
            // channel to carry them.
            step = "7";

            // основное уведомление
            if (AppUtils.isOreoOrLater())
            {
                step = "7.1";

                Notification.Builder notificationBuilder = new Notification.Builder(this.context, this.channelId)
                        // Заголовок уведомления
                        .setContentTitle(this.mentionTitle)
                        .setContentText(this.mentionText)
                        .setStyle(new Notification.BigTextStyle().bigText(this.mentionText))
                        // текст уведомления
                        .setTicker(this.ticker)
                        .setOnlyAlertOnce(true) // чтобы он не вызывал каждый раз alert
                        .setContentIntent(contentIntent)
                        .setUsesChronometer(true)
                        .setSmallIcon(R.mipmap.ic_transparent)
                        .setGroup(this.resources.getString(R.string.mention_group))
                        .setSound(null)
                        .setVibrate(null);

                step = "7.3";

                notification = notificationBuilder.build();

            }
            else
            {
                step = "8.1";

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context)
                        // Заголовок уведомления
                        .setContentTitle(this.mentionTitle)
                        .setContentText(this.mentionText)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(this.mentionText))
                        // текст уведомления
                        .setTicker(this.ticker)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(contentIntent)
                        .setUsesChronometer(true)
                        .setSound(null)
                        .setVibrate(null);

                step = "8.2";

                if (AppUtils.isLollipopOrLater())
                    notificationBuilder.setSmallIcon(R.mipmap.ic_transparent);
                else
                    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

                step = "8.3";

                // The group key is set only on API 24 and later, the same versions that got the
                // summary, so the two stay matched.
                if (isNougatOrLater)
                    notificationBuilder.setGroup(this.resources.getString(R.string.mention_group));

                step = "8.4";
                notification = notificationBuilder.build();
            }

            step = "8.5";

            if (notificationManager != null) {
                // Posting under an id already shown replaces that notification; an id of -200
                // would replace the group summary.
                notificationManager.notify(this.notificationId, notification);
            }

        }
        catch (Exception e)
        {
            // step names the last stage reached, such as "6.1" or "8.4", which shows the branch
            // and API path that failed.
            this.errorLogger.reportError(errorCode, step, e);
        }

    }

    /**
     * Takes effect only on the next showNotification call; reusing an id replaces both the shown
     * notification and its PendingIntent.
     */
    public void setNotificationData(int id, String value){
        this.notificationId = id;
        this.extraValue = value;
    }

    /**
     * Replaces the resource texts loaded by the constructor; content also fills the expanded
     * big-text style.
     */
    public void setTitleAndContent(String title, String content){
        this.mentionTitle = title;
        this.mentionText = content;
    }
}
