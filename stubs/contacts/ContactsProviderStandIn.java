package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks:
 * contacts, raw contacts with account and starred, data rows by mimetype and groups, on in-memory SQLite.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final int CONTACTS = 1, LOOKUP = 2, RAW = 3, RAW_ID = 4, DATA = 5, PHONES = 6, EMAILS = 7, GROUPS = 8;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "groups", GROUPS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.setForeignKeyConstraintsEnabled(true);
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER REFERENCES contacts(_id) ON DELETE CASCADE,"
				+ " account_name TEXT, account_type TEXT, starred INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id) ON DELETE CASCADE,"
				+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0" + data + ")");
		db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
				+ " account_name TEXT, account_type TEXT)");
		// A contact's display name is its first name row; starred and has_phone_number are aggregated.
		String ofContact = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id";
		db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
				+ " (SELECT d.data1" + ofContact + " AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
				+ "' ORDER BY d._id LIMIT 1) AS display_name,"
				+ " EXISTS (SELECT 1" + ofContact + " AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
				+ " CAST((SELECT MAX(starred) FROM raw_contacts WHERE contact_id = c._id) AS INTEGER) AS starred"
				+ " FROM contacts c");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, c.display_name AS display_name, c.starred AS starred, c.lookup AS lookup"
				+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON c._id = r.contact_id");
		return true;
	}

	private static String and(String selection, String clause) {
		return selection == null ? clause : "(" + selection + ") AND " + clause;
	}

	private static String[] plus(String[] args, String value) {
		String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
		all[all.length - 1] = value;
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table;
		// Only these eight paths match and any other URI throws, unlike the platform contacts
		// provider, which also serves phone lookup, entity and other URIs.
		switch (MATCHER.match(uri)) {
			case CONTACTS: table = "view_contacts"; break;
			case RAW: table = "raw_contacts"; break;
			case RAW_ID:
				table = "raw_contacts";
				selection = and(selection, "_id = ?");
				args = plus(args, uri.getLastPathSegment());
				break;
			case DATA: table = "view_data"; break;
			case PHONES:
			case EMAILS:
				table = "view_data";
				selection = and(selection, "mimetype = ?");
				args = plus(args, MATCHER.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
				break;
			case GROUPS: table = "contact_groups"; break;
			default: throw new IllegalArgumentException("unknown uri " + uri);
		}
		return db.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
			case RAW: {
				// each new raw contact makes its own contact (no aggregation)
				ContentValues contact = new ContentValues();
				contact.put("lookup", UUID.randomUUID().toString());
				values.put("contact_id", db.insertOrThrow("contacts", null, contact));
				id = db.insertOrThrow("raw_contacts", null, values);
				break;
			}
			case DATA: id = db.insertOrThrow("data", null, values); break;
			case GROUPS: id = db.insertOrThrow("contact_groups", null, values); break;
			default: throw new IllegalArgumentException("unknown uri " + uri);
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Only the data URI can be updated here. The platform provider also updates contacts, raw
		// contacts and groups.
		if (MATCHER.match(uri) != DATA) throw new IllegalArgumentException("unknown uri " + uri);
		int count = db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + (selection == null ? "1" : selection) + ")", args);
		if (count > 0) changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count;
		// Deletes are limited to data rows and contacts by lookup key, unlike the platform
		// provider, which also deletes raw contacts and groups.
		switch (MATCHER.match(uri)) {
			case DATA:
				count = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + (selection == null ? "1" : selection) + ")", args);
				break;
			case LOOKUP:
				// the contact goes with its raw contacts and their data rows (ON DELETE CASCADE)
				count = db.delete("contacts", "_id IN (SELECT _id FROM view_contacts WHERE " + and(selection, "lookup = ?") + ")",
						plus(args, uri.getPathSegments().get(2)));
				break;
			default: throw new IllegalArgumentException("unknown uri " + uri);
		}
		if (count > 0) changed();
		return count;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets a null type here, unlike the platform contacts provider, which returns a
		// MIME type for its contact, raw contact and data URIs.
		return null;
	}
}
