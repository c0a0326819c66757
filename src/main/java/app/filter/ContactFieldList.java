/*
 * Collects text values for one contact across fifteen fields and joins them into a single
 * "||"-separated line. getColumnNames gives a header line with the field names in the same order.
 * Values are set only through setters and read only through toString, so a contact's row lines up
 * with the header column by column.
 */
package app.filter;

public class ContactFieldList {

    /**
     * Goes between fields and also after the last one, so every line built here ends with "||".
     */
    private static String SEPARATOR = "||";

    private String id;
    private String names;
    private String nicknames;
    private String phones;
    private String emails;
    private String notes;
    private String addresses;

    private String ims;
    private String organizations;

    private String events;
    private String websites;
    private String relations;
    private String groups;
    private String starred;
    private String account;

    /**
     * Every field starts as an empty string, so toString never prints "null" for a field that was
     * never set.
     */
    public ContactFieldList() {
        id = "";
        names = "";
        nicknames = "";
        phones = "";
        emails = "";
        notes = "";
        addresses = "";
        ims = "";
        organizations = "";
        events = "";
        websites = "";
        relations = "";
        groups = "";
        starred = "";
        account = "";
    }

    /**
     * The order must match toString. For example, the first two columns are id and names, so a row
     * starting "7||Ann||" lines up with "id||names||".
     */
    public static String getColumnNames() {
        return "id" + SEPARATOR + "names" + SEPARATOR + "nicknames" + SEPARATOR + "phones" + SEPARATOR + "emails" + SEPARATOR +
                "notes" + SEPARATOR + "addresses" + SEPARATOR + "ims" + SEPARATOR + "organizations" + SEPARATOR +
                "events" + SEPARATOR + "websites" + SEPARATOR + "relations" + SEPARATOR + "groups" + SEPARATOR + "starred" +
                SEPARATOR + "account" + SEPARATOR;
    }


    public void setAccount(String account) {
        this.account = account;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public void setEvents(String events) {
        this.events = events;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIms(String ims) {
        this.ims = ims;
    }

    public void setNames(String names) {
        this.names = names;
    }

    public void setNicknames(String nicknames) {
        this.nicknames = nicknames;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOrganizations(String organizations) {
        this.organizations = organizations;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public void setRelations(String relations) {
        this.relations = relations;
    }

    public void setStarred(String starred) {
        this.starred = starred;
    }

    public void setWebsites(String websites) {
        this.websites = websites;
    }

    @Override
    public String toString() {
        // With nothing set, the result is fifteen empty values, each followed by "||", which gives
        // thirty pipe characters. Setting only the id to "5" gives "5" followed by those same
        // thirty pipes.
        return id + SEPARATOR + names + SEPARATOR + nicknames + SEPARATOR + phones + SEPARATOR + emails + SEPARATOR +
                notes + SEPARATOR + addresses + SEPARATOR + ims + SEPARATOR + organizations + SEPARATOR + events + SEPARATOR +
                websites + SEPARATOR + relations + SEPARATOR + groups + SEPARATOR + starred + SEPARATOR + account + SEPARATOR;
    }
}
