/*
 * The saved profiles, one multi_users row each.
 */
package iptv.app.core.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The version stays at 1 and onUpgrade does nothing, so a changed schema reaches existing installs
 * only with a raised version and migration code.
 */
class MultiUserDatabase(context: Context) : SQLiteOpenHelper(context, "multi_users.db", null, 1) {
    /**
     * Callers open and close this themselves, as loginWithUrl does around its insert.
     */
    var db: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS multi_users (userid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, username TEXT, password TEXT, url TEXT, type TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
