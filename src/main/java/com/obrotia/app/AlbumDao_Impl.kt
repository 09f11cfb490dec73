/*
 * Implements AlbumDao on Room's connection API. Two insert adapters write album and photo rows.
 * Read queries return either Flows that re-run when their tables change, or one-shot suspending
 * lists. Updates and deletes each run as one bound statement inside a write transaction. Every
 * statement is prepared on the connection the block receives and closed in a finally block, so a
 * failed step still releases it. readPhotos maps full photo rows by column name and is shared by
 * the album listing and the album-file lookup.
 */
package com.obrotia.app

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Written in the form Room's compiler gives a DAO, for the schema in ObrotiaDatabase_Impl; every
 * value is bound as a statement parameter.
 */
@Suppress("ClassName", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  /**
   * The database whose connections every method borrows through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * INSERT OR ABORT makes an album insert that conflicts with an existing row fail with an
   * exception instead of overwriting it.
   */
  private val __insertAdapterOfAlbumEntity: EntityInsertAdapter<AlbumEntity>

  /**
   * INSERT OR REPLACE means a photo whose id, or any other unique key, already exists replaces the
   * old row rather than failing.
   */
  private val __insertAdapterOfPhotoEntity: EntityInsertAdapter<PhotoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAlbumEntity = object : EntityInsertAdapter<AlbumEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid: an entity with
      // id 0 gets a fresh id, while one with id 7 is stored as 7.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `albums` (`id`,`title`,`createdAt`) VALUES (nullif(?, 0),?,?)"

      // Bind positions 1 to 3 follow the column order in createQuery; changing one without the
      // other shifts every value.
      protected override fun bind(statement: SQLiteStatement, entity: AlbumEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.createdAt)
      }
    }
    this.__insertAdapterOfPhotoEntity = object : EntityInsertAdapter<PhotoEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `photos` (`id`,`albumId`,`fileName`,`displayName`,`sourceUri`,`mimeType`,`bytes`,`width`,`height`,`importedAt`,`favorite`,`category`,`sizeChoice`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Thirteen positions match the thirteen columns of createQuery in order, so adding a column
      // means changing both places.
      protected override fun bind(statement: SQLiteStatement, entity: PhotoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.albumId)
        statement.bindText(3, entity.fileName)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.sourceUri)
        statement.bindText(6, entity.mimeType)
        statement.bindLong(7, entity.bytes)
        // Width and height are Int on the entity but bound as longs; readPhotos narrows them back
        // with toInt.
        statement.bindLong(8, entity.width.toLong())
        statement.bindLong(9, entity.height.toLong())
        statement.bindLong(10, entity.importedAt)
        // The Boolean is stored as 1 or 0, and readPhotos reads any nonzero value as true.
        val _tmp: Int = if (entity.favorite) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindText(12, entity.category)
        statement.bindText(13, entity.sizeChoice)
      }
    }
  }

  /**
   * performSuspending runs with isReadOnly false and inTransaction true; the result is the rowid
   * SQLite gave the new album.
   */
  public override suspend fun create(album: AlbumEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfAlbumEntity.insertAndReturnId(_connection, album)
    _result
  }

  /**
   * With REPLACE, a photo inserted with an existing id keeps that id, and the returned rowid is
   * the same one.
   */
  public override suspend fun insert(photo: PhotoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPhotoEntity.insertAndReturnId(_connection, photo)
    _result
  }

  public override fun albums(): Flow<List<AlbumSummary>> {
    // A correlated subquery counts each album's photos, so an album with no photos gets 0. Titles
    // sort case-insensitively, so "beach" comes before "City".
    val _sql: String = "SELECT id,title,(SELECT COUNT(*) FROM photos WHERE albumId=albums.id) AS photos FROM albums ORDER BY title COLLATE NOCASE ASC"
    // The Flow watches both tables, so adding or deleting a photo re-emits the summaries with new
    // counts, not only album edits.
    return createFlow(__db, false, arrayOf("photos", "albums")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed indexes are enough here because the SELECT names its three columns in this order.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfTitle: Int = 1
        val _columnIndexOfPhotos: Int = 2
        val _result: MutableList<AlbumSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumSummary
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPhotos: Int
          _tmpPhotos = _stmt.getLong(_columnIndexOfPhotos).toInt()
          _item = AlbumSummary(_tmpId,_tmpTitle,_tmpPhotos)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun photos(albumId: Long): Flow<List<PhotoEntity>> {
    // An albumId of 0 makes ?=0 true for every row, so photos(0) lists all photos grouped by album
    // and newest import first, while photos(3) lists album 3 only.
    val _sql: String = "SELECT * FROM photos WHERE (?=0 OR albumId=?) ORDER BY albumId ASC, importedAt DESC"
    return createFlow(__db, false, arrayOf("photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same id is bound to both placeholders of the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, albumId)
        readPhotos(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rename(id: Long, title: String) {
    // An id that matches no album updates nothing and raises no error.
    val _sql: String = "UPDATE albums SET title=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun favorite(id: Long) {
    // NOT favorite flips the stored flag (0 to 1, 1 to 0) in one statement without reading it
    // first, so two calls restore the original value.
    val _sql: String = "UPDATE photos SET favorite=NOT favorite WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun category(id: Long, category: String) {
    val _sql: String = "UPDATE photos SET category=? WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAlbum(id: Long) {
    // The id<>1 condition means album 1 is never removed by this call; passing 1 quietly deletes
    // nothing.
    val _sql: String = "DELETE FROM albums WHERE id=? AND id<>1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun albumFiles(id: Long): List<PhotoEntity> {
    val _sql: String = "SELECT * FROM photos WHERE albumId=?"
    // Read-only and outside a transaction; the rows come back in no guaranteed order.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        readPhotos(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePhoto(id: Long) {
    // Only the row is removed; this statement does not touch the file named by fileName.
    val _sql: String = "DELETE FROM photos WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun storedFileNames(): List<String> {
    // Returns the fileName of every photo in every album, with duplicates kept and no ordering.
    val _sql: String = "SELECT fileName FROM photos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row of a SELECT * FROM photos statement, as the photos and albumFiles queries
   * share it.
   */
  private fun readPhotos(_stmt: SQLiteStatement): List<PhotoEntity> {
    // Columns are looked up by name because SELECT * follows the table's column order; a missing
    // column throws here before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
    val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
    val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
    val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
    val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
    val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
    val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
    val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
    val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfSizeChoice: Int = getColumnIndexOrThrow(_stmt, "sizeChoice")
    val _result: MutableList<PhotoEntity> = mutableListOf()
    // Each step moves to the next row until none are left; closing the statement is left to the
    // caller's finally block.
    while (_stmt.step()) {
      val _item: PhotoEntity
      val _tmpFavorite: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
      _tmpFavorite = _tmp != 0
      // Arguments are positional, so they must stay in PhotoEntity's constructor order.
      _item = PhotoEntity(_stmt.getLong(_columnIndexOfId),_stmt.getLong(_columnIndexOfAlbumId),_stmt.getText(_columnIndexOfFileName),_stmt.getText(_columnIndexOfDisplayName),_stmt.getText(_columnIndexOfSourceUri),_stmt.getText(_columnIndexOfMimeType),_stmt.getLong(_columnIndexOfBytes),_stmt.getLong(_columnIndexOfWidth).toInt(),_stmt.getLong(_columnIndexOfHeight).toInt(),_stmt.getLong(_columnIndexOfImportedAt),_tmpFavorite,_stmt.getText(_columnIndexOfCategory),_stmt.getText(_columnIndexOfSizeChoice))
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Every column is a plain long or text value, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
