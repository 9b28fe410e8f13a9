/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which is the host's
 * and which Robolectric does not have. It answers only the two queries IncomingCall makes, from
 * the contacts that the start or a test adds, each with its numbers.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

    private final List<String[]> numbers = new ArrayList<String[]>();

    /**
     * Adds a contact holding the given numbers; its _ID is its place in the list, from 1.
     */
    public void addContact(String... contactNumbers) {
        numbers.add(contactNumbers);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int id = 1; id <= numbers.size(); id++) {
                cursor.addRow(new Object[] {id, 1});
            }
            return cursor;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            // selection is "contact_id = ?"
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            int id = Integer.parseInt(selectionArgs[0]);
            if (id >= 1 && id <= numbers.size()) {
                for (String number : numbers.get(id - 1)) {
                    cursor.addRow(new Object[] {number});
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
