/*
 * Operation kinds, each stored in bundles by its ordinal, so constant order matters.
 */
package app.contacts.request;

public enum ContactOperation {
    QUERY_CONTACTS,
    DELETE_ALL_CONTACTS,
    ADD_CONTACT,
    DELETE_CONTACT,
    MONITOR_CONTACTS,
    EDIT_CONTACT,
    @Deprecated DELETE_CALL_LOG,
    CHANGE_CALL_FILTER
}
