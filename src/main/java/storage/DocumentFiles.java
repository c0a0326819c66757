/*
 * Finds or creates a folder or file under a DocumentFile, and turns the provider's null result
 * into a StorageException so callers get one failure path.
 */
package storage;

import androidx.documentfile.provider.DocumentFile;

public class DocumentFiles {

    /**
     * Returns the directory with that name under the parent, creating it when there is none.
     */
    public static DocumentFile createFolder(DocumentFile parent, String name) throws StorageException {
        // A non-directory with that name does not count, so in that case a directory creation is
        // attempted.
        DocumentFile folder = parent.findFile(name);
        if (folder != null && folder.isDirectory()) {
            return folder;
        }
        // createDirectory returns null when the provider refuses.
        folder = parent.createDirectory(name);
        if (folder == null) {
            throw new StorageException("Cannot create folder " + name);
        }
        return folder;
    }

    public static DocumentFile createFile(DocumentFile folder, String name, String mime) throws StorageException {
        // The MIME type comes before the name, and there is no check for an existing file of the
        // same name.
        DocumentFile file = folder.createFile(mime, name);
        if (file == null) {
            throw new StorageException("Cannot create file " + name);
        }
        return file;
    }
}
