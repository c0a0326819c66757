/*
 * Turns a stored text into a DocumentFile, either straight from a content URI or by matching a
 * file path against a grant's tree path and walking its folders.
 */
package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public class FileSourceResolver {

    /**
     * Resolves a content URI directly, or a file path (plain or file://) through the grant that
     * covers it, walking the path's folders below the grant's root. Returns null when the text
     * can't be resolved.
     */
    public static DocumentFile resolve(Context context, String text, AccessGrant source) {
        Uri uri = Uri.parse(text);
        // Content URIs need no grant and are returned without a check that the document exists.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return DocumentFile.fromSingleUri(context, uri);
        }
        if (source == null) {
            return null;
        }
        String path = text.startsWith("/") ? text : uri.getPath();
        String base = source.getPath();
        // Appending "/" keeps a base of /storage/AB from matching /storage/ABC/x, and it also
        // means the tree's root itself is never resolved.
        if (path == null || !path.startsWith(base + "/")) {
            return null;
        }
        DocumentFile file = source.getRoot(context);
        // Example: with base /storage/X, the path /storage/X/Docs//a.txt splits into "Docs", ""
        // and "a.txt". The empty segment is skipped and each other name is looked up one level
        // down.
        for (String name : path.substring(base.length() + 1).split("/")) {
            // The null check comes before each step, so a missing folder ends the walk. A missing
            // last name leaves file null, which is then returned.
            if (file == null) {
                return null;
            }
            if (!name.isEmpty()) {
                file = file.findFile(name);
            }
        }
        return file;
    }
}
