/*
 * Lets code that holds only this interface reach the activity's PermissionCallbacks.
 */
package app.permission;

/**
 * An activity that hands out the PermissionCallbacks it asks permissions with.
 */
public interface PermissionHost {

    PermissionCallbacks getPermissionCallbacks();
}
