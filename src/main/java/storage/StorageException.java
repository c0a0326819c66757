/*
 * A checked exception with only a message, thrown when a folder or file cannot be created under a
 * grant.
 */
package storage;

/**
 * Thrown when a folder or file cannot be found or created under a storage grant.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}
