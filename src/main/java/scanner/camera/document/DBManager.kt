/*
 * Stores scan history and the pages of the document being edited in a local SQLite database with
 * three tables. PDF and image history rows are saved with the current time and read back newest
 * first. The current_doc table keeps image paths that are read back by ascending position. Each
 * method opens the database through readableDatabase itself, so constructing the helper with a
 * Context is the only setup; insert methods return the new row id, or -1 if the insert fails.
 */
package scanner.camera.document

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBManager : SQLiteOpenHelper {

    /**
     * Column names are shared across tables: _id, name and time are used by both history tables,
     * and path by PDF history and current_doc.
     */
    companion object {
        var DATABASE_NAME: String = "history"
        var COLUMN_ID: String = "_id"
        var COLUMN_NAME: String = "name"
        var COLUMN_PATH: String = "path"
        var COLUMN_TIME: String = "time"
        var COLUMN_POS: String = "position"
        var COLUMN_SIZE: String = "size"
    }

    val TABLE_PDF_HISTORY = "history"
    val TABLE_IMAGE_HISTORY = "image_history"
    val TABLE_CURRENT_DOC = "current_doc"

    /**
     * The database version is 2; onCreate runs only when no database file exists yet.
     */
    constructor(context: Context) : super(context, DATABASE_NAME, null, 2) {}

    /**
     * Creates all three tables on first open; current_doc has no key, so duplicate positions or
     * paths are accepted.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("create table " + TABLE_PDF_HISTORY + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME + " TEXT," +
                COLUMN_PATH + " TEXT," +
                COLUMN_SIZE + " LONG," +
                COLUMN_TIME + " LONG)"
        )
        db?.execSQL("create table " + TABLE_IMAGE_HISTORY + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_NAME + " TEXT," +
                COLUMN_TIME + " LONG)"
        )
        db?.execSQL("create table " + TABLE_CURRENT_DOC + "(" +
                COLUMN_POS + " INTEGER," +
                COLUMN_PATH + " TEXT)"
        )
    }

    fun loadPdfHistory(): ArrayList<FileHistory>{
        val order = COLUMN_TIME + " DESC"
        val c = this.readableDatabase?.query(TABLE_PDF_HISTORY, null, null, null, null, null, order)

        // use closes the cursor after mapping; a null cursor is passed through and comes back as
        // an empty list.
        return c.use { loadHistoryFromCursor(it) }
    }

    fun loadRecentFiles(): ArrayList<FileHistory>{
        val order = COLUMN_TIME + " DESC"
        val c = this.readableDatabase?.query(TABLE_IMAGE_HISTORY, null, null, null, null, null, order)

        return c.use { loadImgFromCursor(it) }
    }

    /**
     * Maps each row to a FileHistory with id, name, path and time, leaving size unread; a missing
     * column throws before any row is read.
     */
    fun loadHistoryFromCursor(c: Cursor?): ArrayList<FileHistory>{
        val columnIdIndex = c?.getColumnIndexOrThrow(COLUMN_ID)
        val columnNameIndex = c?.getColumnIndexOrThrow(COLUMN_NAME)
        val columnPathIndex = c?.getColumnIndexOrThrow(COLUMN_PATH)
        val columnTimeIndex = c?.getColumnIndexOrThrow(COLUMN_TIME)

        val history = ArrayList<FileHistory>()
        if (c != null && c.moveToFirst()) {
            do {
                val model = FileHistory()
                model.id = c.getInt(columnIdIndex!!)
                model.name = c.getString(columnNameIndex!!)
                model.path = c.getString(columnPathIndex!!)
                model.time = c.getLong(columnTimeIndex!!)
                history.add(model)
            } while (c.moveToNext())
        }
        return history
    }

    /**
     * Same mapping as loadHistoryFromCursor minus path, since image history rows hold only name
     * and time.
     */
    fun loadImgFromCursor(c: Cursor?): ArrayList<FileHistory>{
        val columnIdIndex = c?.getColumnIndexOrThrow(COLUMN_ID)
        val columnNameIndex = c?.getColumnIndexOrThrow(COLUMN_NAME)
        val columnTimeIndex = c?.getColumnIndexOrThrow(COLUMN_TIME)

        val history = ArrayList<FileHistory>()
        if (c != null && c.moveToFirst()) {
            do {
                val model = FileHistory()
                model.id = c.getInt(columnIdIndex!!)
                model.name = c.getString(columnNameIndex!!)
                model.time = c.getLong(columnTimeIndex!!)
                history.add(model)
            } while (c.moveToNext())
        }
        return history
    }

    /**
     * List index i holds the page with the i-th lowest stored position.
     */
    fun loadDocImages(): ArrayList<String>{
        val order = COLUMN_POS + " ASC"
        val c = this.readableDatabase?.query(TABLE_CURRENT_DOC, null, null, null, null, null, order)

        // Looked up only to ensure the position column exists
        val columnPosIndex = c?.getColumnIndexOrThrow(COLUMN_POS)
        val columnPathIndex = c?.getColumnIndexOrThrow(COLUMN_PATH)

        var image = ArrayList<String>()
        if (c != null && c.moveToFirst()) {
            do {
                val path = c.getString(columnPathIndex!!)
                image.add(path)
            } while (c.moveToNext())
        }
        c?.close()
        return image
    }

    fun clearDocItems(){
        // Empties the page list; updateDocImages relies on this before rewriting it.
        this.readableDatabase?.execSQL("DELETE from "+ TABLE_CURRENT_DOC)
    }

    fun clearPdfHistory(){
        this.readableDatabase?.execSQL("DELETE from "+ TABLE_PDF_HISTORY)
    }

    fun clearImageHistory(){
        this.readableDatabase?.execSQL("DELETE from "+ TABLE_IMAGE_HISTORY)
    }

    /**
     * With increment true, every stored position is shifted up by one before the insert, so adding
     * at 0 to pages at 0 and 1 moves them to 1 and 2 and puts the new page first. With false the
     * position is stored as given, even if another row holds it.
     */
    fun addImageItem(position: Int, path: String, increment: Boolean) : Long? {
        val values = ContentValues()
        values.put(COLUMN_POS, position)
        values.put(COLUMN_PATH, path)
        if(increment)
            this.readableDatabase?.execSQL("UPDATE "+ TABLE_CURRENT_DOC +" SET "+COLUMN_POS+" = "+COLUMN_POS+" + 1")
        return this.readableDatabase?.insert(TABLE_CURRENT_DOC, null, values)
    }

    /**
     * Rewrites the whole page list: items [a, b, c] end up at positions 0, 1 and 2, with no
     * shifting.
     */
    fun updateDocImages(items : ArrayList<String>){
        clearDocItems()
        val size = items.size
        for (i in 0 until size){
            addImageItem(i, items.get(i), false)
        }
    }

    /**
     * Always shifts existing positions before inserting, unlike the overload above.
     */
    fun addImageItem(imageItem: ImageItem) : Long? {
        val values = ContentValues()
        values.put(COLUMN_POS, imageItem.position)
        values.put(COLUMN_PATH, imageItem.path)
        this.readableDatabase?.execSQL("UPDATE "+ TABLE_CURRENT_DOC +" SET "+COLUMN_POS+" = "+COLUMN_POS+" + 1")
        return this.readableDatabase?.insert(TABLE_CURRENT_DOC, null, values)
    }

    /**
     * Writes the current millisecond time into the caller's object as well as the row; id is not
     * set on it.
     */
    fun addPdfHistory(history: FileHistory): Long? {
        val values = ContentValues()
        values.put(COLUMN_NAME, history.name)
        values.put(COLUMN_PATH, history.path)
        history.time = System.currentTimeMillis()
        values.put(COLUMN_TIME, history.time)
        return this.readableDatabase?.insert(TABLE_PDF_HISTORY, null, values)
    }

    fun addImageHistory(history: FileHistory): Long? {
        val values = ContentValues()
        values.put(COLUMN_NAME, history.name)
        history.time = System.currentTimeMillis()
        values.put(COLUMN_TIME, history.time)
        return this.readableDatabase?.insert(TABLE_IMAGE_HISTORY, null, values)
    }
    /**
     * count(*) yields one row; 0 is returned if the cursor is null or empty.
     */
    fun getPdfCount(): Int {
        val cursor = this.readableDatabase?.rawQuery("select count(*) from $TABLE_PDF_HISTORY", null)
        val count = if (cursor != null && cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor?.close()
        return count
    }

    /**
     * Matches by name, not id, so every row sharing that name is removed; the name is bound as a
     * parameter.
     */
    fun deletePdfHistory(history: FileHistory) {
        this.readableDatabase?.execSQL("DELETE FROM " + TABLE_PDF_HISTORY + " WHERE " + COLUMN_NAME + " = ?", arrayOf<Any?>(history.name))
    }

    fun deleteImageHistory(history: FileHistory) {
        this.readableDatabase?.execSQL("DELETE FROM " + TABLE_IMAGE_HISTORY + " WHERE " + COLUMN_NAME + " = ?", arrayOf<Any?>(history.name))
    }

    /**
     * Does nothing on a version change, so an existing database keeps its current tables.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
