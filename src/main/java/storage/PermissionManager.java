/*
 * Stores one tree URI per tag in private preferences and hands them back as AccessGrant objects.
 * It builds the tree picker intents for the primary volume and the first removable volume. It also
 * finds which valid grant covers a file path. saveGrant must run with the picker's result before
 * getGrant or getSource can return that tree.
 */
package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/**
 * Remembers the document trees the user granted, one tree URI per tag ("defroot" for the
 * primary volume, "defsdcard" for the SD card).
 */
public class PermissionManager {

    /**
     * The order decides the search order in getSource: the defroot grant is tried before
     * defsdcard.
     */
    private static final String[] TAGS = {"defroot", "defsdcard"};

    private final SharedPreferences preferences;

    public PermissionManager(Context context) {
        // Holds tag to tree URI string pairs and nothing else.
        preferences = context.getSharedPreferences("storage_grants", Context.MODE_PRIVATE);
    }

    /**
     * The grant remembered under the tag, or null when there is none.
     */
    public AccessGrant getGrant(String tag) {
        String uri = preferences.getString(tag, null);
        return uri == null ? null : new AccessGrant(Uri.parse(uri));
    }

    /**
     * Takes the persistable read and write permission of the picked tree and remembers it under
     * the tag.
     */
    public void saveGrant(Context context, String tag, Intent data) {
        Uri treeUri = data.getData();
        // The persistable permission makes the grant survive restarts and appear in
        // getPersistedUriPermissions, which AccessGrant.isValid checks. data.getData() must not be
        // null.
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // apply writes asynchronously and replaces any earlier URI for the tag. The earlier tree's
        // persisted permission is not released here.
        preferences.edit().putString(tag, treeUri.toString()).apply();
    }

    public Intent createPrimaryStorageIntent(Context context) {
        // From Android Q the picker can be opened for the primary volume; older versions get the
        // generic tree picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getSystemService(StorageManager.class).getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /**
     * The tree picker for the first removable volume, or null when there is none.
     */
    public Intent createSdCardIntent(Context context) {
        // The first removable volume in StorageManager's order wins.
        for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
            if (volume.isRemovable()) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? volume.createOpenDocumentTreeIntent()
                        : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
        }
        return null;
    }

    /**
     * The valid grant whose tree holds the file path of the uri, or null for a content URI or a
     * path no grant covers.
     */
    public AccessGrant getSource(Context context, Uri uri) {
        String path = uri.getPath();
        // Content URIs are resolved without a grant, so none is looked up.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || path == null) {
            return null;
        }
        for (String tag : TAGS) {
            AccessGrant grant = getGrant(tag);
            // Validity is checked against the persisted permissions each time. Example: a defroot
            // tree "primary:Download" covers the external storage directory followed by
            // "/Download/a.txt".
            if (grant != null && grant.isValid(context) && path.startsWith(grant.getPath() + "/")) {
                return grant;
            }
        }
        return null;
    }
}
