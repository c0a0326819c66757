/*
 * Wraps one picked document tree URI. It checks whether the app still holds persisted read and
 * write access to it, opens it as a DocumentFile root, and maps it to a plain file system path.
 * That path lets FileSourceResolver and PermissionManager.getSource decide which grant covers a
 * file path.
 */
package storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

/**
 * A document tree the user picked, remembered under a tag by PermissionManager.
 */
public class AccessGrant {

    /**
     * The URI is used as stored, and equality with the persisted permission decides validity.
     */
    private final Uri treeUri;

    public AccessGrant(Uri treeUri) {
        this.treeUri = treeUri;
    }

    /**
     * True while the tree is still among the persisted permissions with both read and write.
     */
    public boolean isValid(Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // A tree held with read access only counts as invalid.
            if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public DocumentFile getRoot(Context context) {
        return DocumentFile.fromTreeUri(context, treeUri);
    }

    /**
     * The file system path of the tree's top folder. The external storage provider names a tree
     * "volume:relative/path", where the volume is "primary" or the volume's id under /storage.
     */
    public String getPath() {
        // Example: "primary:Music/Rock" becomes the external storage directory followed by
        // "/Music/Rock", and "SDCARD:Docs" becomes "/storage/SDCARD/Docs".
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = documentId.indexOf(':');
        // An id with no colon is taken as a bare volume with an empty relative part.
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        String relative = colon < 0 ? "" : documentId.substring(colon + 1);
        String path = "primary".equals(volume)
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + volume;
        // The tree's root path gets no trailing slash, which callers rely on when they append "/"
        // for prefix checks.
        return relative.isEmpty() ? path : path + "/" + relative;
    }
}
