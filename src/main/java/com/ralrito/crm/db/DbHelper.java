/*
 * Stores contacts in one SQLite table keyed by empId and reads them back as Contact objects sorted
 * by nickName. All access goes through static synchronized methods that share one lazily made
 * helper, so callers never hold a database object. saveContacts writes a whole list in one
 * transaction. The two finders share query, which maps each row column by column.
 */
package com.ralrito.crm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.entity.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：当前登录用户的通讯录（user 表）
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "crm.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_USER = "user";

    private static DbHelper instance;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    private static synchronized SQLiteDatabase getDb() {
        if (instance == null) {
            // The helper is built on the application context so it can outlive any Activity.
            // getWritableDatabase opens the database on first use and returns the same open handle
            // after that.
            instance = new DbHelper(AppContext.getInstance());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER + " (empId TEXT PRIMARY KEY, hxUser TEXT, nickName TEXT, orgId TEXT, orgName TEXT, "
                + "orgUnitId TEXT, orgUnitName TEXT, positionId TEXT, positionName TEXT, avatar TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table with all its rows, so the contact list must be saved again
        // afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    /**
     * 清空通讯录
     */
    public static synchronized void deleteAllUser() {
        getDb().delete(TABLE_USER, null, null);
    }

    /**
     * 保存通讯录（同一员工覆盖）
     */
    public static synchronized void saveContacts(List<Contact> contacts) {
        SQLiteDatabase db = getDb();
        // The whole list goes in one transaction. If anything in the loop throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row written so
        // far.
        db.beginTransaction();
        try {
            for (Contact contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("empId", contact.getEmpId());
                values.put("hxUser", contact.getHxUser());
                values.put("nickName", contact.getNickName());
                values.put("orgId", contact.getOrgId());
                values.put("orgName", contact.getOrgName());
                values.put("orgUnitId", contact.getOrgUnitId());
                values.put("orgUnitName", contact.getOrgUnitName());
                values.put("positionId", contact.getPositionId());
                values.put("positionName", contact.getPositionName());
                values.put("avatar", contact.getAvatar());
                // CONFLICT_REPLACE acts on the empId primary key: a contact already stored is
                // replaced by the new row. If the list holds the same empId twice, the later entry
                // wins.
                db.insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按昵称模糊查找，空串时返回全部
     */
    public static synchronized List<Contact> findContactByName(String name) {
        // A null or empty name becomes the pattern %%, which matches every non-null nickName; rows
        // whose nickName is NULL never match LIKE. Any % or _ inside name acts as a wildcard.
        return query("nickName LIKE ?", new String[]{"%" + (name == null ? "" : name) + "%"});
    }

    /**
     * 按环信账号或员工编号查找，没有时返回 null
     */
    public static synchronized Contact findContact(String id) {
        // The same id is tried as both hxUser and empId. With several matches, the first in
        // nickName order is returned.
        List<Contact> contacts = query("hxUser = ? OR empId = ?", new String[]{id, id});
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    private static List<Contact> query(String selection, String[] args) {
        List<Contact> contacts = new ArrayList<Contact>();
        // Passing null for the columns selects all of them, and both finders get their results
        // ordered by nickName.
        Cursor cursor = getDb().query(TABLE_USER, null, selection, args, null, null, "nickName");
        try {
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.setEmpId(cursor.getString(cursor.getColumnIndex("empId")));
                contact.setHxUser(cursor.getString(cursor.getColumnIndex("hxUser")));
                contact.setNickName(cursor.getString(cursor.getColumnIndex("nickName")));
                contact.setOrgId(cursor.getString(cursor.getColumnIndex("orgId")));
                contact.setOrgName(cursor.getString(cursor.getColumnIndex("orgName")));
                contact.setOrgUnitId(cursor.getString(cursor.getColumnIndex("orgUnitId")));
                contact.setOrgUnitName(cursor.getString(cursor.getColumnIndex("orgUnitName")));
                contact.setPositionId(cursor.getString(cursor.getColumnIndex("positionId")));
                contact.setPositionName(cursor.getString(cursor.getColumnIndex("positionName")));
                contact.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                contacts.add(contact);
            }
        } finally {
            // Closing the cursor in finally releases it even if mapping a row throws.
            cursor.close();
        }
        return contacts;
    }
}
