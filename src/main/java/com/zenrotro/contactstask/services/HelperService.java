/*
 * Runs contact searches, inserts, updates and deletes against the Contacts Provider on the
 * IntentService worker thread and reports each outcome to a host intent. Callers build the request
 * with one of the static create*Intent factories, whose action and extra keys onHandleIntent reads
 * back before dispatching to searchContacts, insertContact, updateContact or deleteContact. Each
 * intent refills the shared type tables first: the label tables turn stored type numbers into
 * names for search output, and the code tables turn names back into numbers for writes. Results go
 * out through ConditionBundles.ResultSender, with Activity.RESULT_OK and "%ct..." variables on
 * success and code 2, optionally with "%errmsg", on failure. A partial wake lock is held for each
 * intent, and a foreground notification runs from onCreate to onDestroy.
 */
package com.zenrotro.contactstask.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.zenrotro.contactstask.R;

import app.filter.ContactFieldList;
import app.filter.ContactOptions;

import app.plugin.ConditionBundles;

import app.permission.PermissionCallbacks;

import app.receiver.IntentValidator;

import storage.AccessGrant;
import storage.DocumentFiles;
import storage.FileSourceResolver;
import storage.PermissionManager;
import storage.StorageException;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Performs contacts operations via Contacts Provider
 */
@SuppressLint("Range")
public class HelperService extends IntentService
{
    /**
     * Maps the decimal string of a phone type value to its lowercase name, for example "2" to
     * "mobile" for TYPE_MOBILE. Search output reads it by the TYPE column value of each phone row,
     * and a missing key yields a null label.
     */
    private final HashMap<String, String> phoneTypeLabels = new HashMap<>();
    /**
     * Email type names keyed by the decimal type value. collectContacts looks them up with the
     * TYPE column read as a string, so the key format must stay Integer.toString of the value.
     */
    private final HashMap<String, String> emailTypeLabels = new HashMap<>();
    private final HashMap<String, String> addressTypeLabels = new HashMap<>();
    private final HashMap<String, String> imTypeLabels = new HashMap<>();
    private final HashMap<String, String> eventTypeLabels = new HashMap<>();
    private final HashMap<String, String> relationTypeLabels = new HashMap<>();

    /**
     * Reverse of phoneTypeLabels: lowercase, space-separated name to type value. insertContact and
     * updateContact use it to turn the label part of a "number,label" entry into a TYPE value; any
     * name not found is written as a custom label instead.
     */
    private final HashMap<String, Integer> phoneTypeCodes = new HashMap<>();
    /**
     * Reverse email table, name to type value; an email label not found here leaves the whole
     * entry as the address and sets no TYPE.
     */
    private final HashMap<String, Integer> emailTypeCodes = new HashMap<>();
    /**
     * Built once per service instance in the constructor, started in onCreate and demoted in
     * onDestroy, so it spans every intent the instance handles.
     */
    private final ForegroundNotifier notifier;
    /**
     * Created in onCreate and acquired and released around each onHandleIntent call; it must exist
     * before the first intent is handled.
     */
    private PowerManager.WakeLock wakeLock;

    public HelperService ()
    {
        // IntentService uses this name for its worker thread, on which every onHandleIntent call
        // runs one at a time.
        super ("ContactsTaskHelperService");
        // The notification uses the app icon and name with the running text; the last argument is
        // handed to ForegroundNotifier with the other settings.
        notifier = new ForegroundNotifier (this, new ForegroundNotifier.NotificationConfig (
                R.drawable.ic_people, R.string.app_name, R.string.running, 1));
    }

    /**
     * Generates Intent to add new contact
     *
     * @param context the context to use
     * @param bundle the parameters to use
     * @param host the host intent for communication with ContactsTask
     * @return intent instance
     */
    public static Intent createAddIntent (Context context, Bundle bundle,
                                          Intent host)
    {
        // An explicit intent for this service; the action string must match the ADD branch in
        // onHandleIntent exactly or the intent is ignored there.
        Intent intent = new Intent (context, HelperService.class);
        intent.setAction ("com.zenrotro.contactstask.services.action.ADD");
        // The HOST extra is the intent that results are sent back through; without it no success
        // or error can reach the caller.
        intent.putExtra ("com.zenrotro.contactstask.services.extra.HOST", host);
        // The DATA bundle carries the "com.zenrotro.contactstask.extra.*" keys that insertContact
        // reads, of which NAME is required.
        intent.putExtra ("com.zenrotro.contactstask.services.extra.DATA", bundle);
        return intent;
    }

    /**
     * Generates Intent to delete a contact, identified by given parameter
     *
     * @param context the context to use
     * @param contactID the ID of the contact to delete
     * @param host the host intent for communication with ContactsTask
     * @return intent instance
     */
    public static Intent createDeleteIntent (Context context, String contactID,
                                             Intent host)
    {
        // Only the contact id and host are carried; deleteContact looks up the lookup key itself
        // from this id.
        Intent intent = new Intent (context, HelperService.class);
        intent.setAction ("com.zenrotro.contactstask.services.action.DELETE");
        intent.putExtra ("com.zenrotro.contactstask.services.extra.ID", contactID);
        intent.putExtra ("com.zenrotro.contactstask.services.extra.HOST", host);
        return intent;
    }

    /**
     * Generates Intent to modify a contact, identified by given parameter
     *
     * @param context the context to use
     * @param bundle the parameters to use
     * @param host the host intent for communication with ContactsTask
     * @return configured intent instance
     */
    public static Intent createModifyIntent (Context context, Bundle bundle,
                                             Intent host)
    {
        // The DATA bundle must hold both NAME and ID, or updateContact returns before doing
        // anything.
        Intent intent = new Intent (context, HelperService.class);
        intent.setAction ("com.zenrotro.contactstask.services.action.MODIFY");
        intent.putExtra ("com.zenrotro.contactstask.services.extra.HOST", host);
        intent.putExtra ("com.zenrotro.contactstask.services.extra.DATA", bundle);
        return intent;
    }

    /**
     * Generates Intent to search for contacts, identified by given parameter
     *
     * @param context the context to use
     * @param searchText the search text
     * @param searchMode the search mode
     * @param export whether to export results to SD card or not
     * @param filters the additional filters
     * @param host the host intent for communication with ContactsTask
     * @return intent instance
     */
    public static Intent createSearchIntent (Context context, Intent host,
                                             String searchText, int searchMode, boolean export,
                                             ContactOptions filters)
    {
        // searchMode selects the branch in searchContacts: 0 name, 2 phone, 3 e-mail, 5 group, 6
        // content URI; any other value ends in an internal error result.
        Intent intent = new Intent (context, HelperService.class);
        intent.setAction ("com.zenrotro.contactstask.services.action.SEARCH");
        intent.putExtra ("com.zenrotro.contactstask.services.extra.TEXT", searchText);
        intent.putExtra ("com.zenrotro.contactstask.services.extra.MODE", searchMode);
        intent.putExtra ("com.zenrotro.contactstask.services.extra.HOST", host);
        intent.putExtra ("com.zenrotro.contactstask.services.extra.EXPORT_SD", export);
        // The filters object is stored as a parcelable extra and read back with getParcelableExtra
        // in onHandleIntent, so ContactOptions must stay parcelable.
        intent.putExtra ("com.zenrotro.contactstask.services.extra.SEARCH_FILTERS", filters);
        return intent;
    }

    /**
     * A utility function to retrieve type int constants with a given prefix from a class
     */
    private void collectTypeConstants (Class aClass, Map<String, String> labels,
                                       Map<String, Integer> codes)
    {
        // Every int field whose name starts with TYPE_ is read. The name after the five-character
        // prefix is lowercased with Locale.ENGLISH, which keeps the result independent of the
        // device locale, and its underscores become spaces: TYPE_FAX_WORK gives "fax work". labels
        // maps the decimal string of the value to that name. codes, when not null, maps the name
        // back to the value. If two constants share a value, labels keeps only one name, and which
        // one depends on the order getDeclaredFields returns.
        for (Field field : aClass.getDeclaredFields ())
        {
            if (field.getName ().startsWith ("TYPE_")
                    && field.getType ().equals (int.class))
            {
                // A field that throws IllegalAccessException is simply left out of both maps, so
                // its type value later has no name and its name no code.
                try
                {
                    if (codes != null)
                        codes.put (field.getName ().substring (5).toLowerCase (Locale.ENGLISH)
                                .replace ("_", " "), field.getInt (null));
                    labels.put (Integer.toString (field.getInt (null)),
                            field.getName ().substring (5).toLowerCase (Locale.ENGLISH)
                                    .replace ("_", " "));
                }
                catch (IllegalAccessException ignored)
                {
                }
            }
        }
    }

    /**
     * Fills the type label tables (and the phone and e-mail type code tables) of the
     * different contact parts from the TYPE_ constants of the contacts contract.
     */
    private void registerTypeLabels ()
    {
        // Runs at the start of every intent; since put replaces equal keys, refilling the same
        // maps each time leaves their content unchanged.
        collectTypeConstants (ContactsContract.CommonDataKinds.Phone.class,
                phoneTypeLabels, phoneTypeCodes);
        collectTypeConstants (ContactsContract.CommonDataKinds.Email.class,
                emailTypeLabels, emailTypeCodes);
        // Address, IM, event and relation types are only read during searches, so no reverse code
        // table is filled for them.
        collectTypeConstants (ContactsContract.CommonDataKinds.StructuredPostal.class,
                addressTypeLabels, null);
        collectTypeConstants (ContactsContract.CommonDataKinds.Im.class, imTypeLabels, null);
        collectTypeConstants (ContactsContract.CommonDataKinds.Event.class, eventTypeLabels, null);
        collectTypeConstants (ContactsContract.CommonDataKinds.Relation.class, relationTypeLabels,
                null);
    }

    /**
     * Retrieves several contact parts. Usually this function is called after some query call,
     * so cursor is passed as an argument
     */
    private void collectContacts (Cursor query, String idColumn, boolean export,
                                  ContactOptions options, Intent intent)
    {
        // Parallel result lists. tIDs gets one entry per accepted contact; each other list gets an
        // entry only for contacts where its field was requested and its query branch ran, so these
        // lists are joined by position with tIDs.
        ArrayList<String> tIDs = new ArrayList<> ();
        ArrayList<String> tNames = new ArrayList<> ();
        ArrayList<String> tPreferred = new ArrayList<> ();
        ArrayList<String> tNicknames = new ArrayList<> ();
        ArrayList<String> tPhones = new ArrayList<> ();
        ArrayList<String> tEmails = new ArrayList<> ();
        ArrayList<String> tNotes = new ArrayList<> ();
        ArrayList<String> tAddresses = new ArrayList<> ();
        ArrayList<String> tIms = new ArrayList<> ();
        ArrayList<String> tOrgs = new ArrayList<> ();
        ArrayList<String> tEvents = new ArrayList<> ();
        ArrayList<String> tWebsites = new ArrayList<> ();
        ArrayList<String> tRelations = new ArrayList<> ();
        ArrayList<String> tGroups = new ArrayList<> ();
        // One ContactFieldList per accepted contact, filled alongside the lists; only the export
        // branch writes it out.
        ArrayList<ContactFieldList> tFields = new ArrayList<> ();
        ArrayList<String> tAccounts = new ArrayList<> ();

        Cursor cursor;
        String contactId;
        // A single builder is reused for every multi-row field, which is why each field block
        // starts by resetting its length to zero.
        StringBuilder builder = new StringBuilder ();
        ContactFieldList contactFieldList;
        List<String> selectedAccounts;

        // A null cursor from the caller's query is reported as an internal error instead of as an
        // empty result.
        if (query == null)
        {
            sendErrorResource (intent, R.string.internal_error);
            return;
        }

        // No matching rows is a success with a null bundle, so the host receives RESULT_OK without
        // any "%ct" variables.
        if (query.getCount () == 0)
        {
            query.close ();
            ConditionBundles.ResultSender.send(this, intent, Activity.RESULT_OK, null);
            return;
        }

        // Group names are read once per search, not once per contact; a null map from
        // queryGroupNames makes the group block skip every contact.
        Map<String, String> groupsTable = queryGroupNames ();  // group id, group name

        // The field names checked below are "account", "name", "phone", "preferred", "nickname",
        // "email", "note", "address", "im", "organization", "event", "web site", "relation" and
        // "group", compared with contains, so case and spacing must match exactly.
        List<String> fieldList = options.getFieldList ();
        ContentResolver contentResolver = getContentResolver ();
        while (query.moveToNext ())
        {
            contactFieldList = new ContactFieldList ();
            // The id is read from whichever column the caller names: CONTACT_ID for data-table
            // searches, "_id" for a raw content URI search.
            contactId = query.getString (query.getColumnIndex (idColumn));
            // A data query has one row per matching data row, so a contact can come more than once.
            if (tIDs.contains (contactId))
                continue;
            // This cursor supplies the display name and HAS_PHONE_NUMBER and stays open until the
            // phone block has read it; every path out of this iteration closes it.
            Cursor contactCursor = contentResolver.query (
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME, // 0
                            ContactsContract.Contacts.HAS_PHONE_NUMBER},  // 1
                    ContactsContract.Contacts._ID + " = ?", new String[]{contactId},
                    null);
            if (contactCursor != null)
                contactCursor.moveToFirst ();

            // The raw-contacts lookup runs when an account filter is set or the account field is
            // wanted; otherwise tAccounts stays empty and no account is set.
            if (!options.getAccounts ().isEmpty ()
                    || fieldList.contains ("account"))
            {
                String accountName = null;

                // Only the first raw contact row is read, so for a contact joined from several raw
                // contacts the account name is that of the first row returned.
                cursor = contentResolver.query (
                        ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts.ACCOUNT_NAME},
                        ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId},
                        null);
                if (cursor != null && cursor.moveToFirst ())
                {
                    int columnIndex = cursor.getColumnIndex (ContactsContract.RawContacts.ACCOUNT_NAME);
                    accountName = cursor.getString (columnIndex);
                }

                if (cursor != null)
                    cursor.close ();
                // skip contacts if account name doesn't match with search criteria
                selectedAccounts = options.getAccountList ();
                // A contact whose account does not match is skipped before its id is added to
                // tIDs, so when the search cursor holds it again it is looked up and skipped
                // again.
                if (!selectedAccounts.isEmpty ()
                        && !ContactOptions.containsIgnoreCase (accountName, selectedAccounts))
                {
                    if (contactCursor != null)
                        contactCursor.close ();
                    continue;
                }

                // A null account name is still added to tAccounts to keep positions aligned, but
                // is not set on the field list.
                tAccounts.add (accountName);
                if (accountName != null)
                    contactFieldList.setAccount (accountName);
            }

            // Adding the id here, after the account filter, is what makes later rows for the same
            // contact hit the duplicate check above.
            tIDs.add (contactId);
            contactFieldList.setId (contactId);

            // Contact name
            if (fieldList.contains ("name") && contactCursor != null)
            {
                // The display name comes from the contacts row fetched above; when that cursor is
                // null no name is added for this contact.
                tNames.add (contactCursor.getString (
                        contactCursor.getColumnIndex (ContactsContract.Contacts.DISPLAY_NAME)));
                contactFieldList.setNames (contactCursor.getString (
                        contactCursor.getColumnIndex (ContactsContract.Contacts.DISPLAY_NAME)));
            }

            // Phones
            if (fieldList.contains ("phone")
                    && contactCursor != null && Integer.parseInt (contactCursor.getString (contactCursor.getColumnIndex (
                    ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
            {
                // Runs only when HAS_PHONE_NUMBER parses above zero, so contacts without numbers
                // add nothing to tPhones.
                cursor = contentResolver.query (
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, // 0
                                ContactsContract.CommonDataKinds.Phone.TYPE, // 1
                                ContactsContract.CommonDataKinds.Phone.LABEL, // 2
                                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,  // 3
                        },
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);

                builder.setLength (0);
                List<String> selectedPhones = options.getPhoneList ();
                while (cursor != null && cursor.moveToNext ())
                {
                    String number = cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int code = cursor.getInt (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Phone.TYPE));
                    // Custom types keep their own LABEL text; other types are named from
                    // phoneTypeLabels, for example type 2 gives "mobile".
                    String label = code == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                            ? cursor.getString (cursor.getColumnIndex (ContactsContract.CommonDataKinds.Phone.LABEL))
                            : phoneTypeLabels.get (Integer.toString (code));
                    int primary = cursor.getInt (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
                    // A number is kept when no phone filter is set, when its label is in the
                    // selected list, or, with the default-phones option, when it is primary or the
                    // only number of the contact.
                    if (!options.hasPhoneFilter ()
                            || ContactOptions.containsIgnoreCase (label, selectedPhones)
                            || (options.isDftPhones () && (primary != 0 || cursor.getCount () == 1)))  // select all if only 1 item is present
                    {
                        builder.append (number);
                        builder.append (",");
                        // With exactly one selected type the label is left out: two matching
                        // mobiles 123 and 456 build "123,456," and the comma trim below gives
                        // "123,456". Otherwise entries look like "123,mobile;456,work;" and keep
                        // their final semicolon.
                        if (selectedPhones.size () != 1)
                        {
                            builder.append (label);
                            builder.append (";");
                        }
                    }
                }
                // Only a trailing comma is trimmed, which happens in the label-free case and when
                // a label is null followed by nothing.
                String phones = builder.toString ();
                if (phones.endsWith (","))
                    phones = phones.substring (0, phones.length () - 1);
                tPhones.add (phones);
                contactFieldList.setPhones (phones);
                if (cursor != null)
                    cursor.close ();
            }

            // Closed only here, after the phone block, because that block reads HAS_PHONE_NUMBER
            // from this cursor.
            if (contactCursor != null)
                contactCursor.close ();

            // Preferred (Starred) Contact
            if (fieldList.contains ("preferred"))
            {
                // A second contacts query reads STARRED, which the provider stores as 0 or 1, so
                // tPreferred holds "0" or "1" strings.
                cursor = contentResolver
                        .query (ContactsContract.Contacts.CONTENT_URI,
                                new String[]{ContactsContract.Contacts.STARRED}, // 0
                                ContactsContract.Contacts._ID + " = ?", new String[]{contactId},
                                null);
                if (cursor != null)
                {
                    cursor.moveToFirst ();
                    tPreferred.add (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.Contacts.STARRED)));
                    contactFieldList.setStarred (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.Contacts.STARRED)));

                }
                if (cursor != null)
                    cursor.close ();
            }

            // Nickname
            if (fieldList.contains ("nickname"))
            {
                // Only the first nickname row is used; further nickname rows for the same contact
                // are ignored.
                cursor = contentResolver.query (ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Nickname.NAME}, // 0
                        ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
                        null);
                if (cursor != null && cursor.moveToFirst ())
                {
                    tNicknames.add (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Nickname.NAME)));
                    contactFieldList.setNicknames (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Nickname.NAME)));
                }
                if (cursor != null)
                    cursor.close ();
            }

            // E-Mail
            if (fieldList.contains ("email"))
            {
                cursor = contentResolver.query (
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                builder.setLength (0);
                while (cursor != null && cursor.moveToNext ())
                {
                    builder.append (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Email.DATA)));
                    builder.append (",");
                    builder.append (emailTypeLabels.get (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Email.TYPE))));
                    builder.append (";");
                }
                // An empty string is added when the contact has no email, keeping tEmails aligned
                // with tIDs.
                tEmails.add (builder.toString ());
                contactFieldList.setEmails (builder.toString ());
                if (cursor != null)
                    cursor.close ();
            }

            // Note
            if (fieldList.contains ("note"))
            {
                // Only the first note row is read, and nothing is added to tNotes when the contact
                // has none.
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Note.NOTE},  // 0
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE},
                        null);
                if (cursor != null && cursor.moveToFirst ())
                {
                    tNotes.add (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Note.NOTE)));
                    contactFieldList.setNotes (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Note.NOTE)));
                }
                if (cursor != null)
                    cursor.close ();
            }

            // Address
            if (fieldList.contains ("address"))
            {
                // Each postal row becomes "street,city,postcode,country,label;";
                // StringBuilder.append writes a null column as the text "null", so missing parts
                // show as "null" in the output.
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,  // 0
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY, // 1
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, // 2
                                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, // 3
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE, // 4
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
                        null);

                builder.setLength (0);
                while (cursor != null && cursor.moveToNext ())
                {
                    builder.append (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                    builder.append (",");
                    builder.append (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                    builder.append (",");
                    builder.append (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
                    builder.append (",");
                    builder.append (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                    builder.append (",");
                    builder.append (addressTypeLabels.get (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE))));
                    builder.append (";");
                }
                tAddresses.add (builder.toString ());
                contactFieldList.setAddresses (builder.toString ());
                if (cursor != null)
                    cursor.close ();
            }

            // Instant Messaging
            if (fieldList.contains ("im"))
            {
                // Only the first IM row is read, giving "handle,label;" or an empty string when
                // the contact has none.
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Im.DATA, // 0
                                ContactsContract.CommonDataKinds.Im.TYPE, // 1
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},
                        null);

                builder.setLength (0);
                if (cursor != null && cursor.moveToFirst ())
                {
                    builder.append (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Im.DATA)));
                    builder.append (",");
                    builder.append (imTypeLabels.get (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Im.TYPE))));
                    builder.append (";");
                }
                tIms.add (builder.toString ());
                contactFieldList.setIms (builder.toString ());
                if (cursor != null)
                    cursor.close ();
            }

            // Organization
            if (fieldList.contains ("organization"))
            {
                // Only the first organization row is read, as "company,title;".
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY,  // 0
                                ContactsContract.CommonDataKinds.Organization.TITLE, // 1
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                        null);
                builder.setLength (0);
                if (cursor != null && cursor.moveToFirst ())
                {
                    builder.append (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.Organization.COMPANY)));
                    builder.append (",");
                    builder.append (cursor.getString (cursor.getColumnIndex (
                            ContactsContract.CommonDataKinds.Organization.TITLE)));
                    builder.append (";");
                }
                tOrgs.add (builder.toString ());
                contactFieldList.setOrganizations (builder.toString ());
                if (cursor != null)
                    cursor.close ();
            }

            // Event
            if (fieldList.contains ("event"))
            {
                // Only the first event row is considered; a contact with several events reports
                // just that one, and nothing if it is filtered out.
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Event.START_DATE, // 0
                                ContactsContract.CommonDataKinds.Event.TYPE, // 1
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                        null);
                builder.setLength (0);
                List<String> selectedEvents = options.getEventList ();
                if (cursor != null && cursor.moveToFirst ())
                {
                    String startDate = cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Event.START_DATE));
                    String label = eventTypeLabels.get (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Event.TYPE)));
                    // An empty event list keeps the row; otherwise its label must match. With the
                    // single filter "birthday", a row dated 1990-01-01 of type 3 (TYPE_BIRTHDAY)
                    // builds "1990-01-01," and the trim below leaves "1990-01-01".
                    if (selectedEvents.size () == 0
                            || ContactOptions.containsIgnoreCase (label, selectedEvents))
                    {
                        builder.append (startDate);
                        builder.append (",");
                        if (selectedEvents.size () != 1)
                        {
                            builder.append (label);
                            builder.append (";");
                        }
                    }
                }
                String events = builder.toString ();
                if (events.endsWith (","))
                    events = events.substring (0, events.length () - 1);
                tEvents.add (events);
                contactFieldList.setEvents (events);
                if (cursor != null)
                    cursor.close ();
            }

            // Web site
            if (fieldList.contains ("web site"))
            {
                // Only the first website URL is used, with no label appended.
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Website.URL,  // 0
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
                        null);

                builder.setLength (0);
                if (cursor != null && cursor.moveToFirst ())
                {
                    builder.append (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Website.URL)));
                }
                tWebsites.add (builder.toString ());
                contactFieldList.setWebsites (builder.toString ());
                if (cursor != null)
                    cursor.close ();
            }

            // Relation
            if (fieldList.contains ("relation"))
            {
                // Only the first relation row is read, as "name,label;".
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Relation.NAME,  // 0
                                ContactsContract.CommonDataKinds.Relation.TYPE, // 1
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE},
                        null);
                builder.setLength (0);
                if (cursor != null && cursor.moveToFirst ())
                {
                    builder.append (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Relation.NAME)));
                    builder.append (",");
                    builder.append (relationTypeLabels.get (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.Relation.TYPE))));
                    builder.append (";");
                }
                tRelations.add (builder.toString ());
                contactFieldList.setRelations (builder.toString ());
                if (cursor != null)
                    cursor.close ();
            }

            // Group
            if (fieldList.contains ("group") && groupsTable != null)
            {
                // Each membership row's GROUP_ROW_ID is looked up in groupsTable; an id missing
                // from the table yields null, which passes the exclusion test and is appended as
                // "null".
                cursor = contentResolver.query (
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,   // 0
                        },
                        ContactsContract.Data.CONTACT_ID + " = ? AND "
                                + ContactsContract.Data.MIMETYPE + " = ?",
                        new String[]{contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                        null);
                String groupName;
                builder.setLength (0);
                while (cursor != null && cursor.moveToNext ())
                {
                    groupName = groupsTable.get (cursor.getString (
                            cursor.getColumnIndex (ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)));
                    // the groups “My Contacts” and “Starred in Android” are left out
                    if (!"My Contacts".equalsIgnoreCase (groupName)
                            && !"Starred in Android".equalsIgnoreCase (groupName))
                    {
                        builder.append (groupName);
                        builder.append (",");
                    }
                }
                // Group names are comma-joined and the trailing comma is trimmed, so memberships
                // in Family and Work give "Family,Work".
                String groups = builder.toString ();
                if (groups.endsWith (","))
                    groups = groups.substring (0, groups.length () - 1);
                tGroups.add (groups);
                contactFieldList.setGroups (groups);
                if (cursor != null)
                    cursor.close ();
            }

            // Every contact that passed the account filter gets a field list, even with no field
            // requested.
            tFields.add (contactFieldList);
        }

        // The caller's cursor is owned and closed here; callers do not close it after passing it
        // in.
        query.close ();
        Bundle bundle = new Bundle ();

        // Lists with no entries are stored as null, so each "%ct" key is present in the bundle
        // either way.
        if (!export) // returning variables
        {
            if (tIDs.size () > 0)
                bundle.putStringArrayList ("%ctids", tIDs);
            else bundle.putStringArrayList ("%ctids", null);
            if (tNames.size () > 0)
                bundle.putStringArrayList ("%ctnames", tNames);
            else bundle.putStringArrayList ("%ctnames", null);
            if (tNicknames.size () > 0)
                bundle.putStringArrayList ("%ctnicknames", tNicknames);
            else bundle.putStringArrayList ("%ctnicknames", null);
            if (tPhones.size () > 0)
                bundle.putStringArrayList ("%ctphones", tPhones);
            else bundle.putStringArrayList ("%ctphones", null);
            if (tEmails.size () > 0)
                bundle.putStringArrayList ("%ctemails", tEmails);
            else bundle.putStringArrayList ("%ctemails", null);
            if (tNotes.size () > 0)
                bundle.putStringArrayList ("%ctnotes", tNotes);
            else bundle.putStringArrayList ("%ctnotes", null);
            if (tAddresses.size () > 0)
                bundle.putStringArrayList ("%ctaddresses", tAddresses);
            else bundle.putStringArrayList ("%ctaddresses", null);
            if (tIms.size () > 0)
                bundle.putStringArrayList ("%ctims", tIms);
            else bundle.putStringArrayList ("%ctims", null);
            if (tOrgs.size () > 0)
                bundle.putStringArrayList ("%ctorgs", tOrgs);
            else bundle.putStringArrayList ("%ctorgs", null);
            if (tEvents.size () > 0)
                bundle.putStringArrayList ("%ctevents", tEvents);
            else bundle.putStringArrayList ("%ctevents", null);
            if (tWebsites.size () > 0)
                bundle.putStringArrayList ("%ctwebsites", tWebsites);
            else bundle.putStringArrayList ("%ctwebsites", null);
            if (tRelations.size () > 0)
                bundle.putStringArrayList ("%ctrelations", tRelations);
            else bundle.putStringArrayList ("%ctrelations", null);
            if (tGroups.size () > 0)
                bundle.putStringArrayList ("%ctgroups", tGroups);
            else bundle.putStringArrayList ("%ctgroups", null);
            if (tPreferred.size () > 0)
                bundle.putStringArrayList ("%ctpreferred", tPreferred);
            else bundle.putStringArrayList ("%ctpreferred", null);
            if (tAccounts.size () > 0)
                bundle.putStringArrayList ("%ctaccounts", tAccounts);
            else bundle.putStringArrayList ("%ctaccounts", null);

            // Any exception thrown while sending the full result is answered with code 2 and the
            // too_many_contacts message instead.
            try
            {
                ConditionBundles.ResultSender.send(this, intent, Activity.RESULT_OK, bundle);
            }
            catch (Exception ignored)
            {
                bundle = new Bundle ();
                bundle.putString ("%errmsg", getString (R.string.too_many_contacts));
                ConditionBundles.ResultSender.send(this, intent, 2, bundle);
            }
        }
        else // export to a file
        {
            // Export needs the storage grant stored under "defroot"; when it is missing or no
            // longer valid the host gets code 2 with the no-grant message and no file is made.
            PermissionManager permissionManager = new PermissionManager (this);
            AccessGrant grant = permissionManager.getGrant ("defroot");
            if (grant == null || !grant.isValid (this))
            {
                bundle = new Bundle ();
                bundle.putString ("%errmsg", getString (R.string.storage_access_no_grant));
                ConditionBundles.ResultSender.send(this, intent, 2, bundle);
                return;
            }

            // create folder and file
            DocumentFile folder, documentHandle;
            try
            {
                // Files go into a folder named after the app under the grant root; failing to
                // create it sends code 2 with no message.
                folder = DocumentFiles.createFolder (grant.getRoot (this), getString (R.string.app_name));
            }
            catch (StorageException ignored)
            {
                ConditionBundles.ResultSender.send (this, intent, 2, null);
                return;
            }

            Date date = new Date ();
            // The time-stamped name uses hyphens where a time would normally have colons, and the
            // device locale for digits.
            DateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss", Locale.getDefault ());
            try
            {
                documentHandle = DocumentFiles.createFile (folder,
                        dateFormat.format (date) + "_export.csv", "text/csv");
            }
            catch (StorageException ignored)
            {
                bundle = new Bundle ();
                bundle.putString ("%errmsg", getString (R.string.error_writing_file));
                ConditionBundles.ResultSender.send (this, intent, 2, bundle);
                return;
            }
            // write content
            try (BufferedWriter writer = new BufferedWriter (
                    new PrintWriter (contentResolver.openOutputStream (documentHandle.getUri ()))))
            {
                // The header line comes from ContactFieldList.getColumnNames and each row from its
                // toString; the try-with-resources closes the writer and flushes the file even on
                // an early exception.
                writer.write (ContactFieldList.getColumnNames ());
                writer.newLine ();
                for (ContactFieldList row : tFields)
                {
                    writer.write (row.toString ());
                    writer.newLine ();
                }
            }
            catch (Exception ignored)
            {
                bundle = new Bundle ();
                bundle.putString ("%errmsg", getString (R.string.error_writing_file));
                ConditionBundles.ResultSender.send (this, intent, 2, bundle);
                return;
            }

            // On success only the document URI is returned, under "%ctfile"; none of the list
            // variables are sent in export mode.
            bundle.putString ("%ctfile", documentHandle.getUri ().toString ());
            ConditionBundles.ResultSender.send(this, intent, Activity.RESULT_OK, bundle);
        }
    }

    /**
     * Builds a map from group row id to group title over every group; returns null when the
     * provider gives no cursor.
     */
    private Map<String, String> queryGroupNames ()
    {
        Cursor cursor = getContentResolver ().query (
                ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE}, // 0 1
                null, null, null);
        if (cursor == null)
            return null;

        Map<String, String> map = new HashMap<>();
        String id;
        while (cursor.moveToNext ())
        {
            id = cursor.getString (cursor.getColumnIndex (ContactsContract.Groups._ID));
            map.put (id, cursor.getString (cursor.getColumnIndex (ContactsContract.Groups.TITLE)));
        }

        cursor.close ();
        return map;
    }

    /**
     * Adds one raw contact plus its data rows in a single applyBatch and returns the new
     * aggregated contact id as "%ctid". A null NAME returns at once without sending any result to
     * the host.
     */
    private void insertContact (Bundle bundle, Intent intent)
    {
        String name = bundle.getString ("com.zenrotro.contactstask.extra.NAME");
        String phone = bundle.getString ("com.zenrotro.contactstask.extra.PHONE");
        String email = bundle.getString ("com.zenrotro.contactstask.extra.EMAIL");
        String account = bundle.getString ("com.zenrotro.contactstask.extra.ACCOUNT");
        String note = bundle.getString ("com.zenrotro.contactstask.extra.NOTE");
        String address = bundle.getString ("com.zenrotro.contactstask.extra.ADDRESS");
        String url = bundle.getString ("com.zenrotro.contactstask.extra.WEB_SITE");
        String photoUri = bundle.getString ("com.zenrotro.contactstask.extra.PHOTO");

        Integer typeCode;

        if (name == null)
            return;

        // Index 0 of this list must stay the raw contact insert. Every later insert takes
        // RAW_CONTACT_ID from it through withValueBackReference(..., 0), and results[0] after
        // applyBatch is read as its result.
        ArrayList<ContentProviderOperation> ops = new ArrayList<> ();

        // With an account, the raw contact is tied to that account name under a fixed account
        // type; without one both are null, giving a contact with no account.
        if (account != null)
        {
            ops.add (ContentProviderOperation.newInsert (
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account)
                    .build ());
        }
        else
        {
            ops.add (ContentProviderOperation.newInsert (
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build ());
        }

        // Add name
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference (ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());

        // Entries are separated by ";" and each may be "number,label", for example
        // "5551234,mobile;5559876,boat". The -1 limit keeps empty pieces, including one after a
        // trailing semicolon.
        if (phone != null)
        {
            List<String> phones = Arrays.asList (phone.split (";", -1));
            for (String s : phones)
            {
                // NUMBER is first set to the whole entry; the branches below set it again, and the
                // later withValue for the same key replaces the earlier one.
                ContentProviderOperation.Builder contactBuilder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference (ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, s);

                // Exactly one comma means number plus label; "555,mobile" maps through
                // phoneTypeCodes to type 2 with number "555".
                String[] parts = s.split(",", -1);
                if (parts.length == 2)
                {
                    typeCode = phoneTypeCodes.get(parts[1]);
                    // An unknown label, or one with code 0, is stored as TYPE_CUSTOM with the
                    // given text; since the table keys are lowercase, "555,Mobile" becomes a
                    // custom label "Mobile".
                    if (typeCode == null || typeCode == 0) // custom phone type
                    {
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, parts[1])
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, parts[0]);
                    }
                    else
                    {
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, parts[0]);
                    }
                }
                else
                {
                    // Any other entry, with no comma or with more than one, is stored whole as the
                    // number. Its type comes from the PhoneNumberUtil result: FIXED_LINE becomes
                    // TYPE_HOME, MOBILE becomes TYPE_MOBILE, and anything else, or a thrown
                    // NumberParseException, becomes TYPE_OTHER.
                    PhoneNumberUtil helper = PhoneNumberUtil.getInstance ();
                    PhoneNumberUtil.PhoneNumberType phoneType = null;
                    try
                    {
                        // Parsing with a null region only succeeds for numbers in international
                        // form with a leading plus sign, so local numbers raise
                        // NumberParseException and get TYPE_OTHER.
                        phoneType = helper.getNumberType (helper.parse (s, null));
                        switch (phoneType)
                        {
                            case FIXED_LINE:
                                contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                                break;
                            case MOBILE:
                                contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                break;
                            default:
                                contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                                break;
                        }
                    }
                    catch (NumberParseException ignored)
                    {
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    }
                    contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, s);
                }
                ops.add(contactBuilder.build());
            }
        }

        // Email entries follow the phone format, "address,label" separated by ";", but have no
        // custom-label path.
        if (email != null)
        {
            List<String> emails = Arrays.asList (email.split (";", -1));
            for (String s : emails)
            {
                ContentProviderOperation.Builder contactBuilder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference (ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, s);

                String[] parts = s.split(",", -1);
                if (parts.length == 2)
                {
                    typeCode = emailTypeCodes.get(parts[1]);
                    if (typeCode != null)
                    {
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, typeCode)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, parts[0]);
                    }
                    else
                    {
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA, s);
                    }
                }
                else
                {
                    contactBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA, s);
                }
                ops.add(contactBuilder.build());
            }
        }

        // Note, website and address are single values, each added as one row linked to the new raw
        // contact by back reference.
        if (note != null)
        {
            ops.add (ContentProviderOperation
                    .newInsert (ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference (ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
                    .withValue (ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue (ContactsContract.CommonDataKinds.Note.NOTE, note)
                    .build ());
        }
        if (url != null)
        {
            ops.add (ContentProviderOperation
                    .newInsert (ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference (ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
                    .withValue (ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue (ContactsContract.CommonDataKinds.Website.URL, url)
                    .build ());
        }

        if (address != null)
        {
            ops.add (ContentProviderOperation
                    .newInsert (ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference (ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                    .withValue (ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue (ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                    .build ());
        }

        // photo
        Bitmap resultBitmap = null;
        // The photo is read through a DocumentFile resolved for the URI's stored source; a null
        // handle or a failed decode simply leaves the photo out.
        if (photoUri != null)
        {
            DocumentFile documentHandle = FileSourceResolver.resolve (this, photoUri,
                    new PermissionManager (this).getSource (this, Uri.parse (photoUri)));
            if (documentHandle != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options ();
                options.inSampleSize = 1;
                boolean done = false;
                // decode again with a bigger sample size when the bitmap does not fit in memory
                while (options.inSampleSize < 128 && !done)
                {
                    // The stream is reopened for every attempt because a failed decode has already
                    // consumed it.
                    try (InputStream in = getContentResolver ().openInputStream (documentHandle.getUri ()))
                    {
                        if (in == null)
                            break;
                        try
                        {
                            // Sample size 1 decodes at full size; after each OutOfMemoryError it
                            // doubles, so attempts run at 1, 2, 4, 8, 16, 32 and 64 before the
                            // loop gives up at 128.
                            resultBitmap = options.inSampleSize < 2
                                    ? BitmapFactory.decodeStream (in)
                                    : BitmapFactory.decodeStream (in, null, options);
                            done = true;
                        }
                        catch (OutOfMemoryError outOfMemoryError)
                        {
                            options.inSampleSize *= 2;
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any exception while opening or reading the stream stops the retries, and
                        // the contact is added without a photo.
                        break;
                    }
                }
            }
            if (resultBitmap != null)
            {
                ByteArrayOutputStream stream = new ByteArrayOutputStream ();
                // PNG is lossless, so the quality argument of 75 has no effect on the stored
                // bytes.
                resultBitmap.compress (Bitmap.CompressFormat.PNG, 75, stream);
                ops.add (ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference (ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                        .withValue (ContactsContract.CommonDataKinds.Photo.MIMETYPE,
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue (ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray ())
                        .build());
            }
        }

        // Declared outside the try so the finally block can close it on every exit path.
        Cursor cursor = null;
        try
        {
            ContentResolver contentResolver = getContentResolver ();
            // Any exception from the batch, or from reading its result, is sent to the host as an
            // error message by the catch below.
            ContentProviderResult[] results = contentResolver
                    .applyBatch (ContactsContract.AUTHORITY, ops);
            // results[0] belongs to the raw contact insert. Querying its URI for CONTACT_ID gives the
            // aggregated contact id, which is what %ctid carries and what delete and modify select
            // on.
            Uri uri = results[0].uri;
            if (uri != null) // find id of inserted contact
            {
                cursor = contentResolver.query (uri,
                        new String[]{ContactsContract.RawContacts.CONTACT_ID},
                        null, null, null);
                if (cursor == null || !cursor.moveToFirst ())
                {
                    sendErrorMessage (intent, null);
                    return;
                }
                // Column 0 is the only projected column, CONTACT_ID.
                long id = cursor.getLong (0);
                cursor.close ();
                cursor = null;

                bundle = new Bundle ();
                bundle.putString ("%ctid", Long.toString (id));
                ConditionBundles.ResultSender.send(this, intent, Activity.RESULT_OK, bundle);
                if (resultBitmap != null)
                    resultBitmap.recycle ();
            }
            else
            {
                sendErrorMessage (intent, null);
            }
        }
        catch (Exception ex)
        {
            sendErrorMessage (intent, ex.getMessage ());
        }
        finally
        {
            if (cursor != null)
                cursor.close ();
        }
    }

    /**
     * Looks the contact up by _id to get its lookup key, then deletes through the lookup URI with
     * the same _id selection. A contact that is not found sends code 2 with no message.
     */
    private void deleteContact (String contactId, Intent intent)
    {
        String lookupKey;
        Cursor cursor;
        ContentResolver contentResolver = getContentResolver ();
        cursor = contentResolver.query (ContactsContract.Contacts.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf (contactId)}, null);
        if (cursor != null && cursor.moveToFirst ())
        {
            try
            {
                lookupKey = cursor.getString (
                        cursor.getColumnIndex (
                                ContactsContract.Contacts.LOOKUP_KEY));
                Uri uri = Uri.withAppendedPath (
                        ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                contentResolver.delete (uri, "_id = ?", new String[]{String.valueOf (contactId)});
            }
            catch (Exception ex)
            {
                sendErrorMessage (intent, ex.getMessage ());
                // This path returns early, so it must close the cursor itself; the close at the
                // end is skipped.
                cursor.close ();
                return;
            }
            ConditionBundles.ResultSender.send (this, intent, Activity.RESULT_OK, null);
        }
        else
        {
            sendErrorMessage (intent, null);
        }

        if (cursor != null)
            cursor.close ();
    }

    /**
     * Replaces data rows of a contact in one batch. The name is always updated; each other field
     * given replaces all existing rows of its kind, and with DELETE_BLANK true, its default, each
     * field left out has its rows deleted. Null NAME or ID returns with no result.
     */
    private void updateContact (Bundle data, Intent intent)
    {
        String name = data.getString ("com.zenrotro.contactstask.extra.NAME");
        String phone = data.getString ("com.zenrotro.contactstask.extra.PHONE");
        String email = data.getString ("com.zenrotro.contactstask.extra.EMAIL");
        String id = data.getString ("com.zenrotro.contactstask.extra.ID");
        String note = data.getString ("com.zenrotro.contactstask.extra.NOTE");
        String url = data.getString ("com.zenrotro.contactstask.extra.WEB_SITE");
        String address = data.getString ("com.zenrotro.contactstask.extra.ADDRESS");
        String photoUri = data.getString ("com.zenrotro.contactstask.extra.PHOTO");
        boolean isDelete = data.getBoolean ("com.zenrotro.contactstask.extra.DELETE_BLANK", true);

        Integer typeCode;
        int rawID;

        if (name == null || id == null)
            return;

        ArrayList<ContentProviderOperation> ops = new ArrayList<> ();

        // determine raw id
        Cursor cursor;
        ContentResolver contentResolver = getContentResolver ();
        // The raw contact id is taken from the first data row of the contact; new rows are all
        // inserted under it, while deletes select by CONTACT_ID and so remove rows from every raw
        // contact of the aggregate.
        cursor = contentResolver.query (ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.CONTACT_ID + " = ?", new String[]{id}, null);

        if (cursor != null && cursor.moveToFirst ())
        {
            rawID = cursor.getInt (
                    cursor.getColumnIndex (ContactsContract.Data.RAW_CONTACT_ID));
            // Closed here because the else branch, which is the only other place it is closed, is
            // not reached once a row was found.
            cursor.close ();

            // name
            ops.add (ContentProviderOperation
                    .newUpdate (ContactsContract.Data.CONTENT_URI)
                    .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue (ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue (ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build ());

            // phones
            if (phone != null)
            {
                // first delete old values
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                        .build ());
                // Each phone entry is parsed as in insertContact, but here empty pieces are
                // skipped, so a phone value of "" deletes all numbers and inserts none.
                List<String> phones = Arrays.asList (phone.split (";", -1));
                for (String s : phones)
                {
                    if (s.isEmpty ())
                    {
                        continue;
                    }
                    // The contact already exists, so the raw id is set as a plain value instead of
                    // a back reference.
                    ContentProviderOperation.Builder contactBuilder = ContentProviderOperation.newInsert (ContactsContract.Data.CONTENT_URI)
                            .withValue (ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawID)
                            .withValue (ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                    String[] parts = s.split(",", -1);
                    if (parts.length == 2)
                    {
                        typeCode = phoneTypeCodes.get(parts[1]);
                        if (typeCode == null || typeCode == 0) // custom phone type
                        {
                            contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, parts[1])
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, parts[0]);
                        }
                        else
                        {
                            contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, parts[0]);
                        }
                    }
                    else
                    {
                        PhoneNumberUtil helper = PhoneNumberUtil.getInstance ();
                        PhoneNumberUtil.PhoneNumberType phoneType = null;
                        try
                        {
                            phoneType = helper.getNumberType (helper.parse (s, null));
                            switch (phoneType)
                            {
                                case FIXED_LINE:
                                    contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                                    break;
                                case MOBILE:
                                    contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                    break;
                                default:
                                    contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                                    break;
                            }
                        }
                        catch (NumberParseException ignored)
                        {
                            contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                        }
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, s);
                    }
                    ops.add (contactBuilder.build ());
                }
            }
            else if (isDelete)
            {
                // With no PHONE given and DELETE_BLANK true, every existing number of the contact
                // is removed; with DELETE_BLANK false numbers stay as they are.
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                        .build ());
            }

            //emails
            if (email != null)
            {
                // first delete old values
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                        .build ());
                List<String> emails = Arrays.asList (email.split (";", -1));
                for (String s : emails)
                {
                    if (s.isEmpty ())
                    {
                        continue;
                    }
                    // DATA is set to the whole entry first and replaced by the address part when
                    // the label is known, as in insertContact.
                    ContentProviderOperation.Builder contactBuilder = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue (ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, s);

                    String[] parts = s.split(",", -1);
                    if (parts.length == 2)
                    {
                        typeCode = emailTypeCodes.get(parts[1]);
                        if (typeCode != null)
                        {
                            contactBuilder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, typeCode)
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, parts[0]);
                        }
                        else
                        {
                            contactBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA, s);
                        }
                    }
                    else
                    {
                        contactBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA, s);
                    }
                    ops.add(contactBuilder.build());
                }
            }
            else if (isDelete)
            {
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                        .build ());
            }

            // notes
            if (note != null)
            {
                // first delete old notes
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                        .build ());
                // Old notes are deleted by the preceding operation, which comes earlier in the
                // list, so the new note is the only one left.
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue (ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue (ContactsContract.CommonDataKinds.Note.NOTE, note)
                        .withValue (ContactsContract.Data.RAW_CONTACT_ID, rawID)
                        .build());
            }
            else if (isDelete)
            {
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                        .build ());
            }

            // websites
            if (url != null)
            {
                // first delete old websites
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                        .build ());
                // The website follows the same delete-then-insert pattern, with the URL stored as
                // given.
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValue (ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue (ContactsContract.CommonDataKinds.Website.URL, url)
                        .withValue (ContactsContract.Data.RAW_CONTACT_ID, rawID)
                        .build());
            }
            else if (isDelete)
            {
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                        .build ());
            }

            // address
            if (address != null)
            {
                // first delete old addresses
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
                        .build ());
                // As on insert, the address is written only as FORMATTED_ADDRESS.
                ops.add (ContentProviderOperation
                        .newInsert (ContactsContract.Data.CONTENT_URI)
                        .withValue (ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue (ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                        .withValue (ContactsContract.Data.RAW_CONTACT_ID, rawID)
                        .build ());
            }
            else if (isDelete)
            {
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                        ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
                        .build ());
            }

            // photo
            Bitmap resultBitmap = null;
            if (photoUri != null)
            {
                DocumentFile documentHandle = FileSourceResolver.resolve (this, photoUri,
                        new PermissionManager (this).getSource (this, Uri.parse (photoUri)));
                if (documentHandle != null)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options ();
                    options.inSampleSize = 1;
                    boolean done = false;
                    // decode again with a bigger sample size when the bitmap does not fit in memory
                    while (options.inSampleSize < 128 && !done)
                    {
                        try (InputStream in = getContentResolver ().openInputStream (documentHandle.getUri ()))
                        {
                            if (in == null)
                                break;
                            try
                            {
                                resultBitmap = options.inSampleSize < 2
                                        ? BitmapFactory.decodeStream (in)
                                        : BitmapFactory.decodeStream (in, null, options);
                                done = true;
                            }
                            catch (OutOfMemoryError outOfMemoryError)
                            {
                                options.inSampleSize *= 2;
                            }
                        }
                        catch (Exception ex)
                        {
                            break;
                        }
                    }
                }
                // The old photo is deleted only when the new one decoded; a PHOTO value that
                // cannot be read keeps the current photo and does not fall into the DELETE_BLANK
                // branch.
                if (resultBitmap != null)
                {
                    // first delete old photo
                    ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                            .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                    ContactsContract.Data.MIMETYPE + "=?",
                                    new String[]{id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                            .build ());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream ();
                    resultBitmap.compress (Bitmap.CompressFormat.PNG, 75, stream);
                    ops.add (ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue (ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawID)
                            .withValue (ContactsContract.CommonDataKinds.Photo.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue (ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray ())
                            .build());
                }
            }
            else if (isDelete)
            {
                ops.add (ContentProviderOperation.newDelete (ContactsContract.Data.CONTENT_URI)
                        .withSelection (ContactsContract.Data.CONTACT_ID + "=? AND " +
                                ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                        .build ());
            }

            // The operations run in list order, which keeps every delete ahead of the insert that
            // replaces it.
            try
            {
                contentResolver.applyBatch (ContactsContract.AUTHORITY, ops);
            }
            catch (Exception ex)
            {
                sendErrorMessage (intent, ex.getMessage ());
                return;
            }

            // Success returns RESULT_OK with no bundle; unlike insertContact no id is reported.
            ConditionBundles.ResultSender.send (this, intent, Activity.RESULT_OK, null);
        }
        else
        {
            // No data row for the id, or no cursor, is reported as code 2 without a message.
            sendErrorMessage (intent, null);
            if (cursor != null)
                cursor.close ();
        }
    }

    /**
     * Builds the selection for the given search mode and starred filter and collects the
     * matching contacts
     */
    private void searchContacts (String searchText, int searchMode, boolean export,
                                 ContactOptions filters, Intent intent)
    {
        // Builds a data-table selection for the chosen mode, with the starred filter applied as
        // starred = "1" for option 1 and "0" for option 2, and hands the resulting cursor to
        // collectContacts.
        String selection;
        String[] selectionArgs;
        String pattern;

        // A null host means no result can be sent, so the search is not run.
        if (intent == null)
            return;

        if (searchText == null)
        {
            sendErrorResource (intent, R.string.internal_error);
            return;
        }

        // '*' and '?' wildcards become SQL LIKE wildcards
        pattern = searchText.replace ('*', '%');
        // With '*' and '?' replaced, "Jo*n?" becomes "Jo%n_". No wildcards are added around the
        // text, so "John" only matches values equal to it.
        pattern = pattern.replace ('?', '_');

        ContentResolver contentResolver = getContentResolver ();
        switch (searchMode)
        {
        // Mode 0 tests display name on every data row and nickname or relation name on rows of
        // those MIME types, so one contact can come back many times; collectContacts drops the
        // repeats.
        case 0: // name, nickname or relation name
            if (filters.getStarred () != 0)
            {
                if (filters.getStarred () == 1)
                {
                    selection = "starred= ? AND (" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                            + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Nickname.NAME + " LIKE ?) OR "
                            + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Relation.NAME + " LIKE ?))";
                    selectionArgs = new String[]{"1", pattern, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, pattern, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, pattern};
                }
                else if (filters.getStarred () == 2)
                {
                    selection = "starred= ? AND (" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                            + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Nickname.NAME + " LIKE ?) OR "
                            + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Relation.NAME + " LIKE ?))";
                    selectionArgs = new String[]{"0", pattern, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, pattern, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, pattern};
                }
                else
                {
                    selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                            + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Nickname.NAME + " LIKE ?) OR "
                            + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Relation.NAME + " LIKE ?)";
                    selectionArgs = new String[]{"1", pattern, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, pattern, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, pattern};
                }

            }
            else
            {
                selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                        + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Nickname.NAME + " LIKE ?) OR "
                        + "(" + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Relation.NAME + " LIKE ?)";
                selectionArgs = new String[]{pattern, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, pattern, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, pattern};
            }
            // The data table is queried for CONTACT_ID only; every field is fetched later per
            // contact.
            collectContacts (contentResolver.query (ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID},
                    selection, selectionArgs, null),
                    ContactsContract.Data.CONTACT_ID, export, filters, intent);
            break;

        // Phone rows keep the number in data1. Text without wildcards is compared with the
        // provider's PHONE_NUMBERS_EQUAL function; "555*" becomes "555%" and is matched with LIKE
        // instead.
        case 2: // phone number
            if (filters.getStarred () != 0)
            {
                if (filters.getStarred () == 1)
                {
                    if (!pattern.contains ("%") && !pattern.contains ("_"))
                    {
                        selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL(data1, ?, 0) AND starred= ?";
                    }
                    else
                    {
                        selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ? AND starred= ?";
                    }
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pattern, "1"};

                }
                else if (filters.getStarred () == 2)
                {
                    if (!pattern.contains ("%") && !pattern.contains ("_"))
                    {
                        selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL(data1, ?, 0) AND starred= ?";
                    }
                    else
                    {
                        selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ? AND starred= ?";
                    }
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pattern, "0"};
                }
                else
                {
                    if (!pattern.contains ("%") && !pattern.contains ("_"))
                    {
                        selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL(data1, ?, 0)";
                    }
                    else
                    {
                        selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ?";
                    }
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pattern};
                }
            }
            else
            {
                if (!pattern.contains ("%") && !pattern.contains ("_"))
                {
                    selection = ContactsContract.Data.MIMETYPE + " = ? AND PHONE_NUMBERS_EQUAL(data1, ?, 0)";
                }
                else
                {
                    selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ?";
                }
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pattern};
            }

            collectContacts (
                    this.getContentResolver ()
                            .query (ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.Data.CONTACT_ID},
                                    selection, selectionArgs, null),
                    ContactsContract.Data.CONTACT_ID, export, filters, intent);
            break;

        // E-mail rows keep the address in data1 and are always matched with LIKE, so
        // "*@example.org" becomes "%@example.org".
        case 3: // e-mail
            if (filters.getStarred () != 0)
            {
                if (filters.getStarred () == 1)
                {
                    selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ? AND starred= ?";
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, pattern, "1"};
                }
                else if (filters.getStarred () == 2)
                {
                    selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ? AND starred= ?";
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, pattern, "0"};
                }
                else
                {
                    selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ?";
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, pattern};
                }
            }
            else
            {
                selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 LIKE ?";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, pattern};
            }
            collectContacts (getContentResolver ()
                    .query (ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.CONTACT_ID},
                            selection, selectionArgs, null),
                    ContactsContract.Data.CONTACT_ID, export, filters, intent);
            break;

        case 5: // group
            Cursor query;
            // Group titles are matched with LIKE on the pattern, and every matching group is used.
            query = getContentResolver ().query (
                    ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID},
                    ContactsContract.Groups.TITLE + " LIKE ? ",
                    new String[]{pattern}, null);
            if (query == null || query.getCount () == 0)
            {
                if (query != null)
                    query.close ();
                // A resource id of 0 makes sendErrorResource send code 2 with no message when no
                // group matches.
                sendErrorResource (intent, 0); // group not found
                return;
            }

            List<String> ids = new ArrayList<> ();
            while (query.moveToNext ())
                ids.add (query.getString (query.getColumnIndex (ContactsContract.Groups._ID)));

            if (filters.getStarred () == 0)
            {
                // Group membership rows keep the group row id in data1; ids 3 and 7 give "data1 IN
                // (3,7)", built from ids read from the provider.
                selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 IN ("
                        + TextUtils.join (",", ids) + ")";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
            }
            else if (filters.getStarred () == 1)
            {
                selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 IN ("
                        + TextUtils.join (",", ids) + ") AND starred= ?";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "1"};
            }
            else if (filters.getStarred () == 2)
            {
                selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 IN ("
                        + TextUtils.join (",", ids) + ") AND starred= ?";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "0"};
            }
            else
            {
                selection = ContactsContract.Data.MIMETYPE + " = ? AND data1 IN ("
                        + TextUtils.join (",", ids) + ")";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
            }
            query.close ();

            collectContacts (getContentResolver ()
                    .query (ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.CONTACT_ID},
                            selection, selectionArgs, null),
                    ContactsContract.Data.CONTACT_ID, export, filters, intent);
            break;

        // Mode 6 queries the given text as a content URI, asking for its "_id" column, which is
        // then passed to collectContacts as the id column.
        case 6: // contact content uri
            Cursor cursor;

            if (filters.getStarred () != 0)
            {
                if (filters.getStarred () == 1)
                {
                    selection = ContactsContract.Contacts.STARRED + "= ?";
                    selectionArgs = new String[]{"1"};
                }
                else if (filters.getStarred () == 2)
                {
                    selection = ContactsContract.Contacts.STARRED + "= ?";
                    selectionArgs = new String[]{"0"};
                }
                else
                {
                    selection = null;
                    selectionArgs = null;
                }
            }
            else
            {
                selection = null;
                selectionArgs = null;
            }

            try
            {
                cursor = contentResolver.query (Uri.parse (pattern), new String[]{"_id"},
                        selection, selectionArgs, null);
                // Any exception from the query or from collecting results is sent to the host as
                // an error message.
                collectContacts (cursor, "_id", export, filters, intent);
            }
            catch (Exception ex)
            {
                sendErrorMessage (intent, ex.getMessage ());
                return;
            }
            break;

        // Modes 1 and 4 and any unknown mode end here.
        default: sendErrorResource (intent, R.string.internal_error);
        }
    }

    /**
     * Sends code 2, with the resource text as "%errmsg" unless the id is 0, in which case no
     * bundle is sent.
     */
    private void sendErrorResource (Intent intent, int resourceID)
    {
        Bundle bundle;
        if (resourceID != 0)
        {
            bundle = new Bundle ();
            bundle.putString ("%errmsg", getString (resourceID));
            ConditionBundles.ResultSender.send (this, intent, 2, bundle);
        }
        else
        {
            ConditionBundles.ResultSender.send (this, intent, 2, null);
        }
    }

    /**
     * Sends code 2, with the message as "%errmsg" only when it is neither null nor empty.
     */
    private void sendErrorMessage (Intent intent, String message)
    {
        Bundle bundle;

        if (!TextUtils.isEmpty (message))
        {
            bundle = new Bundle ();
            bundle.putString ("%errmsg", message);
            ConditionBundles.ResultSender.send (this, intent, 2, bundle);
        }
        else
        {
            ConditionBundles.ResultSender.send (this, intent, 2, null);
        }
    }

    /**
     * Export mode also asks for storage permissions: the three media-read permissions from API 33
     * on, the external storage pair before it. Otherwise only READ_CONTACTS is checked; the result
     * is whatever ensurePermissions returns.
     */
    private boolean hasContactsPermission (boolean exportMode)
    {
        return PermissionCallbacks.ensurePermissions (this,
                exportMode
                        ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO}
                        : new String[]{Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}
                        : new String[]{Manifest.permission.READ_CONTACTS},
                R.string.tap_here);
    }

    /**
     * Adding, modifying and deleting all check only WRITE_CONTACTS.
     */
    private boolean hasWriteContactsPermission ()
    {
        return PermissionCallbacks.ensurePermissions (this,
                new String[]{Manifest.permission.WRITE_CONTACTS},
                R.string.tap_here);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        // The notifier is started before any intent arrives, so the service is in the foreground
        // while it works.
        notifier.start ();
        PowerManager powerManager = (PowerManager) getSystemService (Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "ContactTask:ContactsTaskHelperService");
        // Without reference counting a single release frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted (false);
        // Redelivery makes the system hand the last intent back when the process is killed before
        // onHandleIntent returns.
        setIntentRedelivery (true);
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
        // The foreground state is dropped once the IntentService has no more work and is
        // destroyed.
        notifier.demoteFromForeground ();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent (Intent intent)
    {
        // Acquired with no timeout; the finally block below is the only release, so every path
        // must pass through it.
        wakeLock.acquire ();
        try
        {
            if (intent == null)
                return;

            // Validation runs before any extra is read. If it throws, the catch below logs the
            // exception, and the host receives no result, since its completion can't be read.
            IntentValidator.validate (intent);
            final String action = intent.getAction ();

            // initialize labels
            registerTypeLabels ();

            // Each action string matches one factory method; an intent with any other action does
            // nothing but refill the tables.
            if ("com.zenrotro.contactstask.services.action.SEARCH".equals (action))
            {
                final String searchText = intent.getStringExtra ("com.zenrotro.contactstask.services.extra.TEXT");
                final int searchMode = intent.getIntExtra ("com.zenrotro.contactstask.services.extra.MODE", -1);

                final Intent resultIntent = intent.getParcelableExtra ("com.zenrotro.contactstask.services.extra.HOST");
                boolean export = intent.getBooleanExtra ("com.zenrotro.contactstask.services.extra.EXPORT_SD", false);
                final ContactOptions filters = intent.getParcelableExtra ("com.zenrotro.contactstask.services.extra.SEARCH_FILTERS");
                // A missing contacts or storage permission sends code 2 with the permission
                // message.
                if (hasContactsPermission (export))
                    searchContacts (searchText, searchMode, export, filters, resultIntent);
                else sendErrorResource (resultIntent, R.string.permission_error);
            }
            else if ("com.zenrotro.contactstask.services.action.ADD".equals (action))
            {
                // When write permission is missing, ADD, MODIFY and DELETE return without sending
                // any result to the host.
                if (hasWriteContactsPermission ())
                {
                    final Bundle bundle = intent.getBundleExtra ("com.zenrotro.contactstask.services.extra.DATA");
                    final Intent mainIntent = intent.getParcelableExtra ("com.zenrotro.contactstask.services.extra.HOST");
                    insertContact (bundle, mainIntent);
                }
            }
            else if ("com.zenrotro.contactstask.services.action.MODIFY".equals (action))
            {
                if (hasWriteContactsPermission ())
                {
                    final Bundle bundle = intent.getBundleExtra ("com.zenrotro.contactstask.services.extra.DATA");
                    final Intent mainIntent = intent.getParcelableExtra ("com.zenrotro.contactstask.services.extra.HOST");
                    updateContact (bundle, mainIntent);
                }
            }
            else if ("com.zenrotro.contactstask.services.action.DELETE".equals (action))
            {
                if (hasWriteContactsPermission ())
                {
                    final String contactId = intent.getStringExtra ("com.zenrotro.contactstask.services.extra.ID");
                    final Intent mainIntent = intent.getParcelableExtra ("com.zenrotro.contactstask.services.extra.HOST");
                    deleteContact (contactId, mainIntent);
                }
            }
        }
        catch (Exception ex)
        {
            // The stack trace goes to standard error before the host is told of the failure.
            ex.printStackTrace ();
            // The failure is sent to the host with code 2, unless its completion can't be read.
            try
            {
                sendErrorMessage (intent.getParcelableExtra ("com.zenrotro.contactstask.services.extra.HOST"), ex.getMessage ());
            }
            catch (RuntimeException ignored)
            {
            }
        }
        finally
        {
            // Released here so that a failing or early-returning intent never leaves the device
            // held awake.
            wakeLock.release ();
        }
    }
}
