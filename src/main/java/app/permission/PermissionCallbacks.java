/*
 * Handles missing runtime permissions in two ways, checking each permission with
 * ContextCompat.checkSelfPermission. requestPermissions works for an activity in front: it shows
 * reasons and prompts through the system dialog. The static ensurePermissions needs only a
 * Context, so components with no screen can use it; it posts a notification on the permission
 * channel that brings the user to MainActivity.
 */
package app.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zenrotro.contactstask.R;
import com.zenrotro.contactstask.ui.MainActivity;

import app.filter.NotificationChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks runtime permissions for an activity, and tells the user from a background component when
 * they are missing.
 */
public class PermissionCallbacks {

    /**
     * A fixed id, so a repeated notification replaces the earlier one instead of stacking.
     */
    private static final int PERMISSION_NOTIFICATION_ID = 1001;

    private final Activity activity;

    public PermissionCallbacks(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true when every permission of the map is granted. Otherwise shows the reason text
     * of each missing permission whose reason is not 0, asks the system for the missing ones with
     * the request code and returns false; the answer arrives in onRequestPermissionsResult.
     */
    public boolean requestPermissions(Map<String, Integer> reasons, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : reasons.entrySet()) {
            // Every entry is checked and only those not granted are requested, so after a partial
            // grant only the rest are asked again.
            if (ContextCompat.checkSelfPermission(activity, entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                // A reason of 0 means no text. Every other missing permission shows its own toast,
                // one after another.
                if (entry.getValue() != 0) {
                    Toast.makeText(activity, entry.getValue(), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are passed to the system.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Returns true when every permission is granted. Otherwise posts a notification with the
     * given text that opens MainActivity, where they can be granted, and returns false.
     */
    public static boolean ensurePermissions(Context context, String[] permissions, int textRes) {
        boolean granted = true;
        // The loop does not stop at the first missing permission. An empty array counts as all
        // granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            return true;
        }
        // On API 26 and above a notification needs an existing channel, so the channel is created
        // before posting.
        NotificationChannels.createChannel(context, NotificationChannels.ChannelSpec.PERM_CHANNEL);
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and the same intent, every call reuses one PendingIntent;
        // FLAG_IMMUTABLE keeps its intent from being filled in by the sender.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification when the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationChannels.ChannelSpec.PERM_CHANNEL.getChannelId())
                .setSmallIcon(R.drawable.ic_people)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textRes))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(PERMISSION_NOTIFICATION_ID, builder.build());
        return false;
    }
}
