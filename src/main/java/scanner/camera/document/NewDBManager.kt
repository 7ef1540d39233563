/*
 * Keeps folders, documents and deletion records in a local SQLite database of three tables, each
 * keyed by a text id. Local edits go through the add, update and delete methods. Each
 * deleteFolder, deleteDocument and deleteDocuments call removes the row and also inserts a record
 * into the deleted table holding the id, the item type and the time in milliseconds. The sync
 * methods apply a batch: ids already present are updated, unknown ids are inserted and lose any
 * deletion record, and removed ids gain one. The load methods read each table back into model
 * objects, with folders and documents sorted by name.
 */
package scanner.camera.document

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import scanner.camera.document.model.DeletedRecord
import scanner.camera.document.model.DocItem
import scanner.camera.document.model.Document
import scanner.camera.document.model.Folder

/**
 * Schema version 2 is passed to SQLiteOpenHelper, which runs onCreate only for a new database file
 * and onUpgrade when an existing file has a lower version.
 */
class NewDBManager(context: Context) : SQLiteOpenHelper(context,DATABASE_NAME, null, 2) {
    val TABLE_FOLDERS = "folder"
    val TABLE_DOCUMENTS = "documents"
    /**
     * Table of deletion records: one row per removed folder or document, holding its id, its item
     * type and the deletion time.
     */
    val TABLE_DELETED_DOC = "current_doc"

    override fun onCreate(db: SQLiteDatabase?) {
        // All three tables use the same id column name, so every single-row lookup below can share
        // the where clause "_id = ?". The files column of the documents table holds one string per
        // document.
        db?.execSQL("create table $TABLE_FOLDERS($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_MODIFIED LONG,$COLUMN_NAME TEXT)")
        db?.execSQL("create table $TABLE_DOCUMENTS($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_NAME TEXT,$COLUMN_PARENT TEXT,$COLUMN_FILES TEXT,$COLUMN_MODIFIED LONG,$COLUMN_ADDED LONG)")
        db?.execSQL("create table $TABLE_DELETED_DOC($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_TYPE INTEGER,$COLUMN_DELETED LONG)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }


    /**
     * Looks up one document by id and returns its parent column. It returns an empty string when
     * no row matches, when the parent is null, or when no database is available.
     */
    fun getParentId(docId : String?): String {
        var parentId = ""
        val selection = "$COLUMN_ID = ?"
        val selectionArgs = arrayOf(docId)
        var query = readableDatabase?.query(TABLE_DOCUMENTS, null, selection, selectionArgs, null, null, null)
        query?.let {
            if (query.moveToFirst()) {
                parentId = query.getString(query.getColumnIndexOrThrow(COLUMN_PARENT)) ?: ""
            }
            query.close()
        }
        return parentId
    }

    fun loadFolders(): ArrayList<DocItem> {
       return loadFoldersFromCursor(readableDatabase)
    }

    fun loadDocuments(): ArrayList<DocItem> {
       return loadDocumentsFromCursor(readableDatabase)
    }

    /**
     * A null database argument falls back to readableDatabase. Column indexes are resolved once
     * before the loop; getColumnIndexOrThrow throws if the table lacks a column.
     */
    fun loadFoldersFromCursor(database : SQLiteDatabase?): ArrayList<DocItem> {
        val sortOrder =
            COLUMN_NAME + " ASC"
        var query: Cursor? = null
        if (database == null) {
            query = readableDatabase?.query(TABLE_FOLDERS, null, null, null, null, null, sortOrder)
        } else {
            query = database.query(TABLE_FOLDERS, null, null, null, null, null, sortOrder)
        }
        var mIdIndex = query?.getColumnIndexOrThrow(COLUMN_ID)
        var mNameIndex = query?.getColumnIndexOrThrow(COLUMN_NAME)
        var mModifiedIndex = query?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        val folders = ArrayList<DocItem>()
        if (query != null && query.moveToFirst()) {
            do {
                val folder = DocItem()
                folder.mId = mIdIndex?.let { query.getString(it) }
                folder.name = mNameIndex?.let { query.getString(it) }
                // Inside the loop the cursor is non-null, so the index is non-null and the !!
                // cannot fail there.
                folder.mLastModified = mModifiedIndex?.let { query.getLong(it) }!!
                folder.itemType = DocItem.TYPE_FOLDER
                folders.add(folder)
            } while (query.moveToNext())
        }
        query?.close()
        return folders
    }

    /**
     * Builds one document item per row, copying id, name, parent, modified time and files, sorted
     * by name ascending.
     */
    fun loadDocumentsFromCursor(database: SQLiteDatabase?): ArrayList<DocItem> {
        val sortOrder =
            COLUMN_NAME + " ASC"
        var query: Cursor? = null
        if (database == null) {
            query = readableDatabase?.query(TABLE_DOCUMENTS, null, null, null, null, null, sortOrder)
        } else {
            query = database.query(TABLE_DOCUMENTS, null, null, null, null, null, sortOrder)
        }
        var mIdIndex = query?.getColumnIndexOrThrow(COLUMN_ID)
        var mNameIndex = query?.getColumnIndexOrThrow(COLUMN_NAME)
        var mModifiedIndex = query?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        var mParentIndex = query?.getColumnIndexOrThrow(COLUMN_PARENT)
        var mFilesIndex = query?.getColumnIndexOrThrow(COLUMN_FILES)
        val documents = ArrayList<DocItem>()
        if (query != null && query.moveToFirst()) {
            do {
                val document = DocItem()
                document.mId = mIdIndex?.let { query.getString(it) }
                document.name = mNameIndex?.let { query.getString(it) }
                document.itemType = DocItem.TYPE_DOCUMENT
                document.mParentId = mParentIndex?.let {  query.getString(it) }
                document.mLastModified = mModifiedIndex?.let { query.getLong(it) }!!
                document.mFiles = mFilesIndex?.let { query.getString(it) }
                documents.add(document)
                // Logs every row read, so a large table produces one log line per document.
                Utils.log("doc name : " + document.name + " parent : " + document.mParentId)
            } while (query.moveToNext())
        }
        query?.close()
        return documents
    }

    fun loadDeletedDocs(): ArrayList<DeletedRecord> {
      return  loadDeletedDocsFromCursor(readableDatabase)
    }

    /**
     * Reads deletion records with no sort order, so they come back in whatever order SQLite
     * returns them. A null db argument falls back to readableDatabase.
     */
    fun loadDeletedDocsFromCursor(db: SQLiteDatabase?): ArrayList<DeletedRecord> {
        var query: Cursor? = null
        if (db == null) {
            query = readableDatabase?.query(TABLE_DELETED_DOC, null, null, null, null, null, null)
        } else {
            query = db.query(TABLE_DELETED_DOC, null, null, null, null, null, null)
        }
        val mIdIndex = query?.getColumnIndexOrThrow(COLUMN_ID)
        val mTypeIndex = query?.getColumnIndexOrThrow(COLUMN_TYPE)
        val mDeletedIndex = query?.getColumnIndexOrThrow(COLUMN_DELETED)
        val deletedList = java.util.ArrayList<DeletedRecord>()
        if (query != null && query.moveToFirst()) {
            do {
                val record = DeletedRecord()
                record.mRecordId = query.getString(mIdIndex!!)
                record.mDeleted = query.getLong(mDeletedIndex!!)
                record.mType = query.getInt(mTypeIndex!!)
                deletedList.add(record)
            } while (query.moveToNext())
        }
        query?.close()
        return deletedList
    }

    /**
     * Reads the same deleted table as loadDeletedDocs and gives the same result.
     */
    fun loadDeletedFiles(): ArrayList<DeletedRecord> {
       return loadDeletedDocsFromCursor(readableDatabase)
    }

    /**
     * Empties the table outright; unlike the delete methods, none of the clear methods writes
     * deletion records.
     */
    fun clearDeletedRecords() {
        var db = readableDatabase
        if (db != null) db.execSQL("DELETE from $TABLE_DELETED_DOC")
    }

    fun clearFolders() {
        var db = readableDatabase
        if (db != null) db.execSQL("DELETE from $TABLE_FOLDERS")
    }

    fun clearDocuments() {
        var db = readableDatabase
        if (db != null) db.execSQL("DELETE from $TABLE_DOCUMENTS")
    }

    /**
     * Empties the deleted table first, then inserts each folder. An id already in the folder table
     * breaks the primary key, so insert returns -1 and the existing row stays as it was.
     */
    fun updateFolders(items: ArrayList<Folder>) {
        clearDeletedRecords()
        for (i in items.indices) {
            val folder = items[i]
            val cv = ContentValues()
            cv.put(COLUMN_ID, folder.mId)
            cv.put(COLUMN_MODIFIED, folder.mModified)
            cv.put(COLUMN_NAME, folder.mName)
            val db = readableDatabase
            db?.insert(TABLE_FOLDERS, null, cv)
        }
    }

    /**
     * Writes id, name, parent and modified time only, so rows inserted here have a null files
     * column. As in updateFolders, an id that already exists is not inserted again.
     */
    fun updateDocuments(items: ArrayList<Document>) {
        clearDeletedRecords()
        for (i in items.indices) {
            val document = items[i]
            val cv = ContentValues()
            cv.put(COLUMN_ID, document.mId)
            cv.put(COLUMN_NAME, document.mName)
            cv.put(COLUMN_PARENT, document.mParent)
            cv.put(COLUMN_MODIFIED, document.mModified)
            val db = readableDatabase
            db?.insert(TABLE_DOCUMENTS, null, cv)
        }
    }

    /**
     * Inserts only the ids, so the type and deleted-time columns of these rows are null.
     */
    fun updateDeleted(items: ArrayList<String>) {
        clearDeletedRecords()
        for (i in items.indices) {
            val id = items[i]
            val cv = ContentValues()
            cv.put(COLUMN_ID, id)
            val db = readableDatabase
            db?.insert(TABLE_DELETED_DOC, null, cv)
        }
    }

    /**
     * Returns the number of rows changed: 1 when the document exists, 0 when it does not, and null
     * when no database is available.
     */
    fun updateParent(docId: String?, parentId: String): Int? {
        val selectionArgs = arrayOf(docId)
        val cv = ContentValues()
        cv.put(COLUMN_PARENT, parentId)
        // A move is a change that the next sync uploads, as it uploads only newer rows.
        cv.put(COLUMN_MODIFIED, System.currentTimeMillis())
        var db = readableDatabase
        return db?.update(TABLE_DOCUMENTS, cv, "$COLUMN_ID = ?", selectionArgs)
    }

    /**
     * Matches on the folder's id and rewrites only its name and modified time; the id itself never
     * changes here.
     */
    fun updateFolder(folder : DocItem): Int? {
        val selectionArgs = arrayOf<String?>(folder.mId)
        val cv = ContentValues()
        cv.put(COLUMN_MODIFIED, folder.mLastModified)
        cv.put(COLUMN_NAME, folder.name)
        var db = readableDatabase
        return db?.update(TABLE_FOLDERS, cv, "$COLUMN_ID = ?", selectionArgs)
    }

    /**
     * Elvis binds tighter than the comparison, so this reads as (count ?: 0) > 0; a missing
     * database gives 0, which yields false. For example, two documents with this name give a count
     * of 2, which yields true. The use block closes the cursor.
     */
    fun isDocPresent(name: String): Boolean {
        val selectionArgs = arrayOf(name)
        var query = readableDatabase?.query(TABLE_DOCUMENTS, null, "$COLUMN_NAME = ?", selectionArgs, null, null, null)
        return query?.use { it.count } ?: 0 > 0
    }

    /**
     * Returns every document name in table order, unsorted; a null name is added as null.
     */
    fun getdocNames(): java.util.ArrayList<String?> {
        val query =readableDatabase?.query(TABLE_DOCUMENTS, null, null, null, null, null, null)
        val nameIndex = query?.getColumnIndex(COLUMN_NAME)
        val titles = java.util.ArrayList<String?>()
        if (query != null && query.moveToFirst()) {
            do {
                titles.add(query.getString(nameIndex!!))
            } while (query.moveToNext())
        }
        query?.close()
        return titles
    }

    /**
     * True when at least one document row has this folder id as its parent, which lets a caller
     * check whether a folder is empty before removing it.
     */
    fun containsDocs(folderId: String): Boolean {
        val selectionArgs = arrayOf<String?>(folderId)
        var db = readableDatabase
        var query = db?.query(TABLE_DOCUMENTS, null, "$COLUMN_PARENT = ?", selectionArgs, null, null, null)
        return query?.use { it.count } ?: 0 > 0
    }

    fun isFolderPresent(name: String): Boolean {
        val selectionArgs = arrayOf(name)
        var query = readableDatabase?.query(TABLE_FOLDERS, null, "$COLUMN_NAME = ?", selectionArgs, null, null, null)
        return query?.use { it.count } ?: 0 > 0
    }

    /**
     * Removes only the folder row; documents whose parent is this id stay in place. If a deletion
     * record with the same id already exists, the primary key makes this insert return -1 and the
     * older record is kept.
     */
    fun deleteFolder(id: String) {
        var selectionArgs = arrayOf(id)
        var db = readableDatabase
        db?.delete(TABLE_FOLDERS, "$COLUMN_ID = ?", selectionArgs)
        var cv = ContentValues()
        cv.put(COLUMN_ID, id)
        cv.put(COLUMN_DELETED, System.currentTimeMillis())
        cv.put(COLUMN_TYPE, DocItem.TYPE_FOLDER)
        db = readableDatabase
        db?.insert(TABLE_DELETED_DOC, null, cv)
    }

    /**
     * Removes one document and records its deletion with the current time and the document type.
     */
    fun deleteDocument(id: String) {
        var selectionArgs = arrayOf(id)
        var db = readableDatabase
        db?.delete(TABLE_DOCUMENTS, "$COLUMN_ID = ?", selectionArgs)
        var cv = ContentValues()
        cv.put(COLUMN_ID, id)
        cv.put(COLUMN_DELETED, System.currentTimeMillis())
        cv.put(COLUMN_TYPE, DocItem.TYPE_DOCUMENT)
        db = readableDatabase
        db?.insert(TABLE_DELETED_DOC, null, cv)
    }

    /**
     * Handles each id separately, so each record gets its own timestamp from the moment its row
     * was removed.
     */
    fun deleteDocuments(ids: ArrayList<String?>) {
        for (i in ids.indices) {
            val id = ids[i]
            val selectionArgs = arrayOf(id)
            var db = readableDatabase
            db?.delete(TABLE_DOCUMENTS, "$COLUMN_ID = ?", selectionArgs)
            var cv = ContentValues()
            cv.put(COLUMN_ID, id)
            cv.put(COLUMN_DELETED, System.currentTimeMillis())
            cv.put(COLUMN_TYPE, DocItem.TYPE_DOCUMENT)
            db = readableDatabase
            db?.insert(TABLE_DELETED_DOC, null, cv)
        }
    }

    /**
     * The !! on type and time throws NullPointerException on the first incomplete record, after
     * all earlier records in the list have already been inserted.
     */
    fun addDeleted(records: java.util.ArrayList<DeletedRecord>) {
        for (i in records.indices) {
            val record = records[i]
            addDeleted(record.mRecordId, record.mType!!, record.mDeleted!!)
        }
    }

    /**
     * Writes a deletion record with a caller-supplied time instead of the current one, so times
     * taken from elsewhere are kept unchanged.
     */
    fun addDeleted(id: String, type: Int, deletedTime: Long) {
        var cv = ContentValues()
        cv.put(COLUMN_ID, id)
        cv.put(COLUMN_TYPE, type)
        cv.put(COLUMN_DELETED, deletedTime)
        var db = readableDatabase
        db?.insert(TABLE_DELETED_DOC, null, cv)
    }

    /**
     * Rewrites every column except the id, so any field left null on the item becomes null in the
     * row.
     */
    fun updateDocument(document: DocItem): Int? {
        val cv = ContentValues()
        val selectionArgs = arrayOf(document.mId)
        cv.put(COLUMN_NAME, document.name)
        cv.put(COLUMN_PARENT, document.mParentId)
        cv.put(COLUMN_MODIFIED, document.mLastModified)
        cv.put(COLUMN_FILES, document.mFiles)

        val db = readableDatabase
        return db?.update(TABLE_DOCUMENTS, cv, "$COLUMN_ID = ?", selectionArgs)
    }

    /**
     * Returns the new row id, -1 when the insert fails (for example on a duplicate id), or null
     * when no database is available.
     */
    fun addFolder(folder: DocItem): Long? {
        var cv = ContentValues()
        cv.put(COLUMN_ID, folder.mId)
        cv.put(COLUMN_MODIFIED, folder.mLastModified)
        cv.put(COLUMN_NAME, folder.name)
        var db = readableDatabase
        return db?.insert(TABLE_FOLDERS, null, cv)
    }

    /**
     * Inserts all five document columns; a duplicate id makes insert return -1 and leaves the
     * stored row unchanged.
     */
    fun addDocument(document: DocItem): Long? {
        var cv = ContentValues()
        cv.put(COLUMN_ID, document.mId)
        cv.put(COLUMN_NAME, document.name)
        cv.put(COLUMN_PARENT, document.mParentId)
        cv.put(COLUMN_MODIFIED, document.mLastModified)
        cv.put(COLUMN_FILES, document.mFiles)

        var db = readableDatabase
        return db?.insert(TABLE_DOCUMENTS, null, cv)
    }

    /** Updates or inserts the given folders, removes the others and records them as deleted. */
    fun syncFolders(toBeUpdated: ArrayList<DocItem>,
                    toBeDeleted: ArrayList<DocItem>) {
      // No transaction is opened, so each update, insert and delete commits on its own and an
      // exception partway leaves the earlier changes in place.
      val db = writableDatabase
        for (i in toBeUpdated.indices) {
            val folder = toBeUpdated[i]
            // The id is both written and matched on, so an update never changes a row's key.
            val old: String = folder.mId
            val cv = ContentValues()
            cv.put(COLUMN_ID, folder.mId)
            cv.put(COLUMN_MODIFIED, folder.mLastModified)
            cv.put(COLUMN_NAME, folder.name)
            val where = "$COLUMN_ID = ?"
            val whereArgs = arrayOf(old)
            // Rows that don't exist yet are inserted and no longer count as deleted
            if (db?.update(TABLE_FOLDERS, cv, where, whereArgs)!! <= 0) {
                db?.insert(TABLE_FOLDERS, null, cv)
                db?.delete(TABLE_DELETED_DOC, where, whereArgs)
            }
        }
        for (i in toBeDeleted.indices) {
            // toString on a null id gives the string "null", so the delete then matches only a row
            // whose id is literally that text.
            val did: String? = toBeDeleted[i].mId
            val where = "$COLUMN_ID = ?"
            db?.delete(TABLE_FOLDERS, where, arrayOf(did.toString()))
            var cv = ContentValues()
            cv.put(COLUMN_ID, did)
            // The record's type comes from the item itself rather than a fixed folder type.
            cv.put(COLUMN_TYPE, toBeDeleted[i].itemType)
            cv.put(COLUMN_DELETED, System.currentTimeMillis())
            db?.insert(TABLE_DELETED_DOC, null, cv)
        }
        // Closing here does not stop later calls from working, because the next readableDatabase
        // or writableDatabase call reopens the database.
        db?.close()
    }

    /**
     * Applies the same update, insert-or-delete steps as syncFolders to the documents table,
     * writing all five document columns.
     */
    fun syncDocs(
        toBeUpdated: ArrayList<DocItem>,
        toBeDeleted: ArrayList<DocItem>
    ) {
        val db = writableDatabase
        for (i in toBeUpdated.indices) {
            val document = toBeUpdated[i]
            val old: String = document.mId
            val cv = ContentValues()
            cv.put(COLUMN_ID, document.mId)
            cv.put(COLUMN_NAME, document.name)
            cv.put(COLUMN_PARENT, document.mParentId)
            cv.put(COLUMN_MODIFIED, document.mLastModified)
            cv.put(COLUMN_FILES, document.mFiles)
            val where = "$COLUMN_ID = ?"
            val whereArgs = arrayOf(old)
            // For example, a document "d1" missing locally makes update return 0, so it is
            // inserted and any deletion record for "d1" is removed. An existing "d1" is
            // overwritten in place and its deletion record, if any, stays.
            if (db?.update(TABLE_DOCUMENTS, cv,where, whereArgs)!! <= 0) {
                db?.insert(TABLE_DOCUMENTS, null, cv)
                db?.delete(TABLE_DELETED_DOC, where, whereArgs)
            }
        }
        for (i in toBeDeleted.indices) {
            val did: String? = toBeDeleted[i].mId
            val where = "$COLUMN_ID = ?"
            db?.delete(TABLE_DOCUMENTS, where, arrayOf(did.toString()))
            var cv = ContentValues()
            cv.put(COLUMN_ID, did)
            cv.put(COLUMN_TYPE, toBeDeleted[i].itemType)
            cv.put(COLUMN_DELETED, System.currentTimeMillis())
            db?.insert(TABLE_DELETED_DOC, null, cv)
        }

        db?.close()
    }

    /**
     * Column names are shared by the tables created in onCreate and by every query, insert and
     * update in this class.
     */
    companion object {
        @JvmField var DATABASE_NAME = "folders"
        const val COLUMN_PATH = "path"
        const val COLUMN_SIZE = "size"
        var COLUMN_FILES = "files"
        var COLUMN_ID = "_id"
        var COLUMN_MODIFIED = "modified"
        var COLUMN_NAME = "name"
        var COLUMN_PARENT = "parent"
        var COLUMN_ADDED = "added"
        var COLUMN_DELETED = "deleted"
        var COLUMN_TYPE = "type"
        const val COLUMN_POS = "position"
    }
}
