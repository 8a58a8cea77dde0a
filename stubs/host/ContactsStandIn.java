/*
 * Stand-in for the phone's contacts (the "com.android.contacts" content provider), which Robolectric
 * lacks: contacts and their mail addresses in an in-memory SQLite database. It answers what the app
 * asks of a picked contact: the contact's row by its uri (content://com.android.contacts/contacts/ID)
 * and the mail addresses (ContactsContract.CommonDataKinds.Email.CONTENT_URI, with the caller's
 * selection such as contact_id=?). install() registers it; place() fills it for the start command's
 * setting contacts (e.g. "Ann:ann@example.com;ann@work.example.com,Bob:bob@example.com,Carl:").
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("data")) {
            // data/emails: the mail address rows
            return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // contacts, or one contact: contacts/ID
        String last = uri.getLastPathSegment();
        if (last.matches("\\d+")) {
            return db.query("contacts", projection, "_id=?", new String[] {last}, null, null, sortOrder);
        }
        return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** Places the setting's contacts: Name:addr[;addr] pairs, separated by commas (no address after ':' for none). */
    public static void place(Context context, String setting) {
        ContactsStandIn provider = (ContactsStandIn) context.getContentResolver()
            .acquireContentProviderClient(ContactsContract.AUTHORITY).getLocalContentProvider();
        for (String part : setting.split(",")) {
            String[] pair = part.split(":", 2);
            ContentValues contact = new ContentValues();
            contact.put("display_name", pair[0].trim());
            long id = provider.db.insert("contacts", null, contact);
            for (String address : pair.length > 1 ? pair[1].split(";") : new String[0]) {
                if (!address.trim().isEmpty()) {
                    ContentValues email = new ContentValues();
                    email.put("contact_id", id);
                    email.put("data1", address.trim());
                    provider.db.insert("emails", null, email);
                }
            }
        }
    }

    /** The uri of the contact at that position (in the order placed), as the contacts app hands back a pick. */
    public static Uri pick(Context context, int position) {
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {"_id"}, null, null, "_id")) {
            if (!cursor.moveToPosition(position)) {
                throw new IllegalArgumentException("no contact " + position);
            }
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
        }
    }

    /** "0 Ann, 1 Bob": the contacts as the picker lists them. */
    public static String list(Context context) {
        StringBuilder list = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {"display_name"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                list.append(list.length() > 0 ? ", " : "").append(cursor.getPosition()).append(' ').append(cursor.getString(0));
            }
        }
        return list.toString();
    }
}
