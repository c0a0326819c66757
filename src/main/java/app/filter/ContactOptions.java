/*
 * Holds contact-filter options: a starred setting and comma-separated lists of events, phones,
 * fields and accounts, plus a dftPhones flag. Values come in through readFromBundle or the
 * setters. They travel between components as a Parcel and are read back as lists by the get...List
 * methods, which split on commas. Setters ignore null, so the stored strings stay non-null and the
 * isEmpty checks in the list getters can run safely. When no fields are chosen, a default list of
 * all fourteen field names is returned.
 */
package app.filter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrotro.contactstask.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactOptions implements Parcelable {
    public static final Creator<ContactOptions> CREATOR = new Creator<ContactOptions>() {
        @Override
        public ContactOptions createFromParcel(Parcel in) {
            return new ContactOptions(in);
        }

        @Override
        public ContactOptions[] newArray(int size) {
            return new ContactOptions[size];
        }
    };
    private int starred;
    /**
     * This and the other String fields hold comma-separated values, where an empty string means
     * nothing was given.
     */
    private String events;
    private String phones;
    private boolean dftPhones;
    private String fields;
    private String accounts;

    public ContactOptions() {
        starred = 0;
        events = "";
        phones = "";
        fields = "";
        accounts = "";
        dftPhones = false;
    }

    @SuppressWarnings("WeakerAccess")
    public static List<String> getLocalizedFieldNames(Context context) {
        List<String> fields = new ArrayList<>();
        fields.add(context.getString(R.string.name));
        fields.add(context.getString(R.string.nickname));
        fields.add(context.getString(R.string.phone));
        fields.add(context.getString(R.string.im));
        fields.add(context.getString(R.string.email));
        fields.add(context.getString(R.string.event));
        fields.add(context.getString(R.string.organization));
        fields.add(context.getString(R.string.web_site));
        fields.add(context.getString(R.string.relation));
        fields.add(context.getString(R.string.preferred));
        fields.add(context.getString(R.string.note));
        fields.add(context.getString(R.string.address));
        fields.add(context.getString(R.string.group));
        fields.add(context.getString(R.string.account));
        return fields;
    }

    /**
     * These are fixed, non-localized keys. The same fourteen names, in the same order, are the
     * fallback in getFieldList.
     */
    public static List<String> getDefaultFieldNames() {
        List<String> fields = new ArrayList<>();

        fields.add("name");
        fields.add("nickname");
        fields.add("phone");
        fields.add("im");
        fields.add("email");
        fields.add("event");
        fields.add("organization");
        fields.add("web site");
        fields.add("relation");
        fields.add("preferred");
        fields.add("note");
        fields.add("address");
        fields.add("group");
        fields.add("account");

        return fields;
    }

    /**
     * Case-insensitive membership test. A null value returns false.
     */
    public static boolean containsIgnoreCase(String value, List<String> values) {
        // Returns on the first match. An empty list gives false.
        for (String e : values) {
            if (e.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getAccountList() {
        // String.split does not trim, and it drops trailing empty strings. So "a, b" gives "a" and
        // " b", "a,b," gives two items, and "a,,b" gives three with an empty middle one. The
        // result of Arrays.asList is fixed-size, so callers cannot add to it or remove from it.
        // The other list getters split in the same way.
        if (accounts.isEmpty()) {
            return Collections.emptyList();
        }
        String[] array = accounts.split(",");
        return Arrays.asList(array);
    }

    public List<String> getEventList() {
        if (events.isEmpty()) {
            return Collections.emptyList();
        }
        String[] array = events.split(",");
        return Arrays.asList(array);
    }

    public List<String> getFieldList() {
        if (fields.isEmpty()) {
            // An empty selection means every field, so a caller always gets a non-empty list here.
            List<String> fieldNames = new ArrayList<>();
            fieldNames.add("name");

            fieldNames.add("nickname");

            fieldNames.add("phone");
            fieldNames.add("im");
            fieldNames.add("email");
            fieldNames.add("event");
            fieldNames.add("organization");
            fieldNames.add("web site");
            fieldNames.add("relation");
            fieldNames.add("preferred");
            fieldNames.add("note");
            fieldNames.add("address");
            fieldNames.add("group");
            fieldNames.add("account");
            return fieldNames;
        }
        String[] array = fields.split(",");
        return Arrays.asList(array);
    }

    public List<String> getPhoneList() {
        if (phones.isEmpty()) {
            return Collections.emptyList();
        }
        String[] array = phones.split(",");
        return Arrays.asList(array);
    }

    /**
     * Absent string extras fall back to "" and starred falls back to 0. A missing DFT_PHONES extra
     * reads as false. Every field is overwritten, so earlier setter values are lost.
     */
    public void readFromBundle(Bundle bundle) {
        starred = bundle.getInt("com.zenrotro.contactstask.extra.STARRED", 0);
        events = bundle.getString("com.zenrotro.contactstask.extra.EVENTS", "");
        phones = bundle.getString("com.zenrotro.contactstask.extra.PHONES", "");
        dftPhones = bundle.getBoolean("com.zenrotro.contactstask.extra.DFT_PHONES");
        fields = bundle.getString("com.zenrotro.contactstask.extra.FIELDS", "");
        accounts = bundle.getString("com.zenrotro.contactstask.extra.ACCOUNTS", "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(starred);
        dest.writeString(events);
        dest.writeString(phones);
        dest.writeByte((byte) (dftPhones ? 1 : 0));
        dest.writeString(fields);
        dest.writeString(accounts);
    }

    protected ContactOptions(Parcel in) {
        starred = in.readInt();
        events = in.readString();
        phones = in.readString();
        dftPhones = in.readByte() != 0;
        fields = in.readString();
        accounts = in.readString();
    }

    public String getAccounts() {
        return accounts;
    }

    public String getEvents() {
        return events;
    }

    public String getFields() {
        return fields;
    }

    public String getPhones() {
        return phones;
    }

    public int getStarred() {
        return starred;
    }

    public boolean hasPhoneFilter() {
        // A filter applies when explicit phones were given or when dftPhones is set, even if the
        // phone list is empty.
        return !phones.isEmpty() || dftPhones;
    }

    public boolean isDftPhones() {
        return dftPhones;
    }

    /**
     * Passing null leaves the current value in place rather than clearing it. The same holds for
     * the other String setters.
     */
    public void setAccounts(String accounts) {
        if (accounts != null) {
            this.accounts = accounts;
        }
    }

    public void setDftPhones(boolean dftPhones) {
        this.dftPhones = dftPhones;
    }

    public void setEvents(String events) {
        if (events != null) {
            this.events = events;
        }
    }

    public void setFields(String fields) {
        if (fields != null) {
            this.fields = fields;
        }
    }

    public void setPhones(String phones) {
        if (phones != null) {
            this.phones = phones;
        }
    }

    public void setStarred(int starred) {
        this.starred = starred;
    }
}
