/*
 * Registers this app's notification channels with the system on Android 8.0 (API 26) and later,
 * and does nothing on earlier versions. ChannelSpec lists each channel's id, string resources,
 * importance and badge setting. createChannel adds a single channel only if its id is not yet
 * registered. createChannels goes through every ChannelSpec, creating missing channels and
 * refreshing the name and description of existing ones.
 */
package app.filter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.contactstask.R;

public class NotificationChannels {

    public static void createChannel(Context context, ChannelSpec spec) {
        // Notification channels only exist from API 26, so older devices skip everything below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // An existing channel is left untouched, so changes to a spec's settings do not reach a
        // channel already created under that id.
        NotificationChannel oldC = nm.getNotificationChannel(spec.getChannelId());
        if (oldC == null) {
            NotificationChannel c = new NotificationChannel(spec.getChannelId(), spec.getName(context), spec.getImportance());
            c.setDescription(spec.getDescription(context));

            c.setShowBadge(spec.isShowBadge());
            // Vibration and lights are set only when the spec supplies them. Both shown constants
            // use null and 0, so neither branch runs for them.
            if (spec.getVibrationPattern() != null) {
                c.setVibrationPattern(spec.getVibrationPattern());
                c.enableVibration(true);
            }
            if (spec.getLightColor() != 0) {
                c.enableLights(true);
                c.setLightColor(spec.getLightColor());
            }
            nm.createNotificationChannel(c);
        }
    }

    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // New channels created here get only id, name, description and importance. Badge, lights
        // and vibration are applied only by createChannel.
        for (NotificationChannels.ChannelSpec spec : NotificationChannels.ChannelSpec.values()) {
            NotificationChannel oldC = nm.getNotificationChannel(spec.getChannelId());
            if (oldC == null) {
                NotificationChannel c = new NotificationChannel(spec.getChannelId(), spec.getName(context), spec.getImportance());
                c.setDescription(spec.getDescription(context));
                nm.createNotificationChannel(c);
            } else {
                oldC.setName(spec.getName(context));
                oldC.setDescription(spec.getDescription(context));
                nm.createNotificationChannel(oldC);
            }
        }
    }

    /**
     * Each constant is one channel. PERM_CHANNEL uses high importance with a badge, and ONGOING
     * uses minimum importance without one.
     */
    public enum ChannelSpec {
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true),
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc, NotificationManager.IMPORTANCE_MIN, false);

        private String channelId;

        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        private int lightColor;
        private long[] vibrationPattern;

        /**
         * Light color and vibration pattern are always 0 and null, since this constructor sets
         * them that way and nothing else assigns them.
         */
        ChannelSpec(String channelId, int nameRes, int descriptionRes, int importance, boolean showBadge) {
            this.channelId = channelId;
            this.nameRes = nameRes;
            this.descriptionRes = descriptionRes;
            this.importance = importance;
            this.showBadge = showBadge;
            lightColor = 0;
            vibrationPattern = null;
        }

        public int getLightColor() {
            return lightColor;
        }

        public String getDescription(Context context) {
            return context.getString(descriptionRes);
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }


}
