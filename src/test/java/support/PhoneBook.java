/*
 * Serves a fixed list of four device contacts to the app's contacts queries. The contacts URI
 * returns each contact's id, name and a has-number flag of "1". Any other URI returns the phone
 * number of the contact whose id equals the first selection argument.
 */
package support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** The device's contacts: a name and a number each. */
public class PhoneBook extends ContentProvider {

    /**
     * Each entry is id, display name, number, in that column order.
     */
    public static final String[][] CONTACTS = {{"1", "Mom", "0987000001"}, {"2", "Alan", "0987000002"},
            {"3", "Bank", "0987000003"}, {"4", "Anh Hai", "0987000004"}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Every contact is reported as having a number, so the app goes on to query each one's
        // phone row.
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] contact : CONTACTS) c.addRow(new Object[]{contact[0], contact[1], "1"});
            return c;
        }
        // Needs a non-null `args`. If the id matches no contact, an empty cursor is returned.
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
        for (String[] contact : CONTACTS) if (contact[0].equals(args[0])) c.addRow(new Object[]{contact[2]});
        return c;
    }

    @Override
    public boolean onCreate() {
        // Returning true lets the provider load. The write methods below change nothing.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
