/*
 * The catalogue: categories of every type in table_categories, one stream table per type (movie,
 * series, live and the backdrop details), and the TV guide in table_epg. onCreate creates what is
 * missing, since the import drops single tables and calls it again.
 */
package iptv.app.core.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.models.StreamDataModel
import iptv.app.core.data.TableNames

/**
 * Writes go through write, which opens a transaction per call; reads open readableDatabase per
 * query and close only the cursor.
 */
class StreamDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "streams.db", null, 1) {
    var database: SQLiteDatabase? = null

    companion object {
        /**
         * Goes through tableNameFor, so "backdrop", which matches no case there, falls to the else
         * branch and names table_back_drop.
         */
        val STREAM_TABLES = listOf("movie", "series", "live", "backdrop").map { TableNames.tableNameFor(it) }
        /**
         * insertStreams pairs these names with its values list by index, so adding or moving a
         * column means changing both in the same order.
         */
        val STREAM_COLUMNS = listOf("num", "name", "stream_id", "series_id", "stream_icon", "cover",
            "category_id", "container_extension", "epg_channel_id", "backdrop_path", "plot", "cast_names", "url")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS table_categories (category_id TEXT, category_name TEXT, " +
                "parent_id TEXT, category_type TEXT)")
        for (table in STREAM_TABLES) {
            // joinToString puts " TEXT, " between names and the last gets " TEXT", giving (num
            // TEXT, name TEXT, ..., url TEXT): every column is text.
            db.execSQL("CREATE TABLE IF NOT EXISTS $table (" + STREAM_COLUMNS.joinToString(" TEXT, ") + " TEXT)")
        }
        // start and stop hold epoch milliseconds, as AppRepository parses them and replaceEpg
        // stores them.
        db.execSQL("CREATE TABLE IF NOT EXISTS table_epg (channel_id TEXT, start INTEGER, stop INTEGER, " +
                "title TEXT, description TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Clears what a new playlist import replaces: every category and stream. */
    fun startImport() {
        // Rows are deleted but tables kept, so no onCreate call is needed before inserting; the
        // database stays open afterwards.
        val db = writableDatabase
        db.delete("table_categories", null, null)
        for (table in STREAM_TABLES) db.delete(table, null, null)
    }

    /** keepOpen false closes the database once the rows are written. */
    fun insertCategories(list: List<CategoryModel>, type: String, keepOpen: Boolean) {
        write(keepOpen) { db ->
            for (category in list) {
                db.insert("table_categories", null, ContentValues().apply {
                    put("category_id", category.categoryId)
                    put("category_name", category.categoryName)
                    put("parent_id", category.parentId)
                    put("category_type", type)
                })
            }
        }
    }

    fun insertStreams(list: List<StreamDataModel>, type: String, keepOpen: Boolean) {
        write(keepOpen) { db ->
            for (s in list) {
                // Only the first backdrop path is kept, as the table has one backdrop_path column;
                // getStreams wraps it back into a one-element list.
                val values = listOf(s.num, s.name, s.streamId, s.seriesId, s.streamIcon, s.cover, s.categoryId,
                    s.containerExtension, s.epgChannelId, s.backdropPath?.firstOrNull(), s.plot, s.cast, s.url)
                // Stream rows have no type column; the table alone tells the type.
                db.insert(TableNames.tableNameFor(type), null, ContentValues().apply {
                    STREAM_COLUMNS.forEachIndexed { i, column -> put(column, values[i]) }
                })
            }
        }
    }

    /** Replaces the TV guide: rows of channel id, start and stop (ms), title and description. */
    fun replaceEpg(programmes: List<Array<Any?>>) {
        // The delete and all inserts share one transaction, so if any insert throws, the previous
        // guide is kept rather than emptied.
        write(false) { db ->
            db.delete("table_epg", null, null)
            for (p in programmes) {
                db.insert("table_epg", null, ContentValues().apply {
                    // The casts follow AppRepository's array layout; indexes 1 and 2 must hold
                    // non-null Longs or the cast throws and the whole guide rolls back.
                    put("channel_id", p[0] as String?)
                    put("start", p[1] as Long)
                    put("stop", p[2] as Long)
                    put("title", p[3] as String?)
                    put("description", p[4] as String?)
                })
            }
        }
    }

    fun getCategories(type: String): ArrayList<CategoryModel> {
        val list = ArrayList<CategoryModel>()
        // use closes the cursor even if mapping throws; the database itself stays open.
        readableDatabase.query("table_categories", null, "category_type=?", arrayOf(type), null, null, null).use {
            while (it.moveToNext()) list.add(CategoryModel().apply {
                categoryId = it.text("category_id")
                categoryName = it.text("category_name")
                parentId = it.text("parent_id")
            })
        }
        return list
    }

    fun getStreams(type: String): ArrayList<StreamDataModel> {
        val list = ArrayList<StreamDataModel>()
        // Rows come back in storage order, with no sorting or filtering.
        readableDatabase.query(TableNames.tableNameFor(type), null, null, null, null, null, null).use {
            while (it.moveToNext()) list.add(StreamDataModel().apply {
                num = it.text("num"); name = it.text("name"); streamId = it.text("stream_id")
                seriesId = it.text("series_id"); streamIcon = it.text("stream_icon"); cover = it.text("cover")
                categoryId = it.text("category_id"); containerExtension = it.text("container_extension")
                // A null backdrop column gives a null list, not an empty one.
                epgChannelId = it.text("epg_channel_id"); backdropPath = it.text("backdrop_path")?.let { path -> arrayListOf(path) }
                plot = it.text("plot"); cast = it.text("cast_names"); url = it.text("url")
            })
        }
        return list
    }

    /**
     * getColumnIndexOrThrow throws on an unknown column, so these names must match the CREATE
     * TABLE columns.
     */
    private fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))

    private fun write(keepOpen: Boolean, block: (SQLiteDatabase) -> Unit) {
        // The handle is also kept in the field, so it stays reachable after write returns.
        database = writableDatabase
        val db = database!!
        // All rows of one call commit together; without the transaction each insert would commit
        // on its own.
        db.beginTransaction()
        try {
            block(db)
            // Success is marked only if block returned normally; endTransaction then commits,
            // otherwise it rolls back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            // With keepOpen false the next writableDatabase call opens the database again.
            if (!keepOpen) db.close()
        }
    }
}
