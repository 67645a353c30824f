/*
 * Reads and writes recent calls, per-call statistics and saved groups through one writable
 * database opened in the constructor. insertCall stores a call and broadcasts a copy carrying its
 * new row id, so open screens can add it without reloading. Groups keep their members as one JSON
 * string whose array is split into Contact objects on read. Every method catches SQLiteException
 * and returns an empty list, blank object, 0 or its starting value instead of throwing.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import data.CallDetail;
import data.CallHistoryItem;
import data.Contact;
import data.ServerInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallHistoryDao {

    CallDatabaseHelper helper;
    private Context context;
    /**
     * Shared by every method. Opening it through the helper runs onCreate or onUpgrade when
     * needed.
     */
    public SQLiteDatabase db;

    public CallHistoryDao(Context context) {
        helper = new CallDatabaseHelper(context);
        db = helper.getWritableDatabase();
        this.context = context;
    }

    /**
     * The new row id from insert is -1 if the insert fails; it is cast to int and copied with the
     * stored columns into the broadcast item.
     */
    public final void insertCall(CallHistoryItem call) {
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("type", call.type);
            values.put("name", call.name);
            values.put("number", call.number);
            values.put("time", call.time);
            values.put("date", call.date);
            values.put("call_id", call.callId);
            long id = db.insert("RECENT_CALL", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
            CallHistoryItem item = new CallHistoryItem();
            item.id = (int) id;
            item.type = call.type;
            item.name = call.name;
            item.number = call.number;
            item.time = call.time;
            item.date = call.date;
            item.callId = call.callId;
            // Receivers registered for this action get the stored call under the extra "item".
            Intent intent = new Intent("ACTION_UPDATE_RECENTCALL");
            intent.putExtra("item", item);
            context.sendBroadcast(intent);
        } catch (SQLiteException ignored) { }
    }

    public final int deleteCall(int id) {
        int rs = 0;
        try {
            db.beginTransaction();
            try {
                // Returns the number of rows removed: 0 when no row has that id or when SQLite
                // throws.
                rs = db.delete("RECENT_CALL", "id = " + id, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException ignored) { }
        return rs;
    }

    /**
     * There is no ORDER BY, so the list follows SQLite's row order; HistoryAdapter shows it back
     * to front.
     */
    public final ArrayList<CallHistoryItem> loadCalls() {
        ArrayList<CallHistoryItem> list = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM RECENT_CALL", null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CallHistoryItem call = new CallHistoryItem();
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                String call_id = cursor.getString(cursor.getColumnIndex("call_id"));
                call.id = id;
                call.time = time;
                call.type = type;
                call.name = name;
                call.number = number;
                call.date = date;
                call.time = time;
                call.callId = call_id;
                list.add(call);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException ignored) { }
        return list;
    }

    //===============get call detail====================
    public final CallDetail getCallDetail(String call_id) {
        // A null or empty id, or an id with no row, yields a blank CallDetail rather than null.
        CallDetail detail = new CallDetail();
        if (TextUtils.isEmpty(call_id)) {
            return detail;
        }
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM TABLE_DETAIL_CALL WHERE call_id = ?", new String[] {call_id});
            cursor.moveToFirst();
            // call_id is the primary key, so only one row can match and only that row is read.
            if (!cursor.isAfterLast()) {
                String time_call = cursor.getString(cursor.getColumnIndex("time_call"));
                String mos = cursor.getString(cursor.getColumnIndex("mos"));
                String bitrate_sent = cursor.getString(cursor.getColumnIndex("bitrate_sent"));
                String bitrate_recv = cursor.getString(cursor.getColumnIndex("bitrate_recv"));
                String packet_sent = cursor.getString(cursor.getColumnIndex("packet_sent"));
                String packet_recv = cursor.getString(cursor.getColumnIndex("packet_recv"));
                String packet_lost_sent = cursor.getString(cursor.getColumnIndex("packet_lost_sent"));
                String packet_lost_srecv = cursor.getString(cursor.getColumnIndex("packet_lost_srecv"));
                String candidates = cursor.getString(cursor.getColumnIndex("candidates"));
                long timestart = cursor.getLong(cursor.getColumnIndex("timestart"));
                detail.callId = call_id;
                detail.timeCall = time_call;
                detail.mos = mos;
                detail.bitrateSent = bitrate_sent;
                detail.bitrateRecv = bitrate_recv;
                detail.packetSent = packet_sent;
                detail.packetRecv = packet_recv;
                detail.packetLostSent = packet_lost_sent;
                detail.packetLostRecv = packet_lost_srecv;
                detail.candidates = candidates;
                // techInfo and candidates both get the same candidates string.
                detail.techInfo = candidates;
                detail.timeStart = timestart;
            }
            cursor.close();
        } catch (SQLiteException ignored) { }
        return detail;
    }


    /**
     * Returns the new group_id. That is -1 when the insert fails, and 0 when a SQLiteException
     * escapes it.
     */
    public final long insertGroup(String group_name, String list_members, int number_members) {
		/* reset the Groups autoincrement counter to the highest existing group_id */
        try {

            // For example, with ids 1 to 5 and groups 4 and 5 deleted, MAX is 3 and the next group
            // gets id 4. A failure here is only logged and the insert still runs.
            db.execSQL("UPDATE sqlite_sequence SET seq = ( SELECT MAX(group_id) FROM Groups) WHERE name = 'Groups'");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("group_name", group_name);
        // Day-first text in the device's default time zone, stored as the registration date.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String date_register = formatter.format(Calendar.getInstance().getTime());
        values.put("date_register", date_register);
        values.put("list_members", list_members);
        values.put("number_members", number_members);
        long id = 0;
        try {
            id = db.insert("Groups", null, values);
        } catch (SQLiteException ignored) { }
        return id;
    }

    //===================================get groups=======================
    public final ArrayList<ServerInfo> loadGroups() {
        ArrayList<ServerInfo> list = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM Groups", null);
            // moveToNext from the start position visits each row once; an empty table gives an
            // empty list.
            while (cursor.moveToNext()) {
                ServerInfo group = new ServerInfo();
                group.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
                group.groupName = cursor.getString(cursor.getColumnIndex("group_name"));
                group.listMembers = cursor.getString(cursor.getColumnIndex("list_members"));
                group.dateRegister = cursor.getString(cursor.getColumnIndex("date_register"));
                // Read as a string even though it was written as an int.
                group.numberMembers = cursor.getString(cursor.getColumnIndex("number_members"));
                list.add(group);
            }
            cursor.close();
        } catch (SQLiteException ignored) { }
        return list;
    }

    /**
     * With a SQLiteException the method returns the ServerInfo as filled so far, not null, so
     * callers get either null or a possibly blank object.
     */
    public final ServerInfo loadGroup(int group_id) {
        ServerInfo group = new ServerInfo();
        try {
            // With no matching row there is no group: null.
            String rawquery = "SELECT * FROM Groups where group_id = " + group_id;
            Cursor cursor = db.rawQuery(rawquery, null);
            if (!cursor.moveToNext()) {
                cursor.close();
                return null;
            }
            group.groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
            group.groupName = cursor.getString(cursor.getColumnIndex("group_name"));
            group.listMembers = cursor.getString(cursor.getColumnIndex("list_members"));
            group.dateRegister = cursor.getString(cursor.getColumnIndex("date_register"));
            group.numberMembers = cursor.getString(cursor.getColumnIndex("number_members"));
            cursor.close();
        } catch (SQLiteException ignored) { }
        return group;
    }

    /**
     * Expects list_members to hold a JSON object whose "list_members" array has entries with
     * "email" and "number_register". Each entry becomes one Contact.
     */
    public final ArrayList<Contact> loadGroupMembers(int group_id) {
        ArrayList<Contact> list = new ArrayList<>();
        try {
            String rawquery = "SELECT * FROM Groups where group_id = " + group_id;
            Cursor cursor = db.rawQuery(rawquery, null);
            while (cursor.moveToNext()) {

                String list_members = cursor.getString(cursor.getColumnIndex("list_members"));

                try {
                    JSONObject root = new JSONObject(list_members);
                    JSONArray members = root.getJSONArray("list_members");
                    for (int i = 0; i < members.length(); i++) {
                        Contact contact = new Contact();
                        JSONObject reg = members.getJSONObject(i);
                        contact.email = reg.getString("email");
                        contact.numberRegister = reg.getString("number_register");
                        list.add(contact);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        } catch (SQLiteException ignored) { }
        return list;
    }

    /**
     * Replaces the member JSON and count of one group and returns the rows updated, 0 if the id
     * matches none. The count is stored as given and not checked against the array.
     */
    public final int updateGroupMembers(String group_id, String listMember, int number_member) {
        int rs = 0;
        ContentValues values = new ContentValues();
        values.put("list_members", listMember);
        values.put("number_members", number_member);
        try {
            rs = db.update("Groups", values, "group_id=?", new String[] {group_id});
        } catch (SQLiteException ignored) {  }
        return rs;
    }

    public final int deleteGroup(int group_id) {
        int rs = 0;
        try {
            // Returns the rows deleted, 0 if no group has that id; errors are only logged.
            rs = db.delete("Groups", "group_id = " + group_id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return rs;
    }

}
