/*
 * Sets up the database holding an albums table and a photos table whose rows point at an album and
 * are removed along with it. createOpenDelegate supplies the steps of the open path: creating
 * tables in a new file, clearing full-text sync triggers before migrating, checking the stored
 * layout of columns, keys and indices against the expected one, and enabling foreign keys and
 * change tracking on each open. The invalidation tracker and clearAllTables name the same two
 * tables. albums() hands out one lazily built AlbumDao_Impl bound to this database.
 */
package com.obrotia.app

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ClassName", "UNCHECKED_CAST", "UNUSED_PARAMETER")
public class ObrotiaDatabase_Impl : ObrotiaDatabase() {
  /**
   * Built on the first call to albums() and reused for the life of this instance; lazy's default
   * mode synchronizes that first build across threads.
   */
  private val albumDao: Lazy<AlbumDao> = lazy {
    AlbumDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 and the first hash identify this schema; createAllTables writes the same hash
    // string into room_master_table, so the two must always change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "131e6cdbe46a414828ed092f7db96e2a", "55492e4a00818134193de65d526fcf97") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must agree with the TableInfo built in
        // onValidateSchema, or a file created by these statements fails validation when it is
        // reopened.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `albums` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Deleting an album deletes its photos through ON DELETE CASCADE, but only on connections
        // where onOpen has turned foreign key enforcement on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `albumId` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `bytes` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, `category` TEXT NOT NULL, `sizeChoice` TEXT NOT NULL, FOREIGN KEY(`albumId`) REFERENCES `albums`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the foreign key column, so cascade deletes and filters on albumId can use the
        // index instead of scanning every photo.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photos_albumId` ON `photos` (`albumId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 with INSERT OR REPLACE keeps a single row holding the identity hash,
        // which lets a reopened file be matched to this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '131e6cdbe46a414828ed092f7db96e2a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Drops both tables but leaves room_master_table in place; the statements above use IF NOT
        // EXISTS, so createAllTables can rebuild the tables afterwards.
        connection.execSQL("DROP TABLE IF EXISTS `albums`")
        connection.execSQL("DROP TABLE IF EXISTS `photos`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration steps and removes the full-text search sync triggers it finds
        // in the file.
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsAlbums: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, declared type, not-null flag, position in the primary key (0
        // when the column is not part of it) and default value. id is the only key column, at
        // position 1.
        _columnsAlbums.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAlbums.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsAlbums.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysAlbums: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbums: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbums: TableInfo = TableInfo("albums", _columnsAlbums, _foreignKeysAlbums,
            _indicesAlbums)
        // Reads the live table's columns, foreign keys and indices from the connection; equality
        // with the expected TableInfo decides whether the table is valid.
        val _existingAlbums: TableInfo = read(connection, "albums")
        // On the first mismatch the method returns at once, so photos is never checked. The
        // message carries both layouts for diagnosis.
        if (!_infoAlbums.equals(_existingAlbums)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |albums(com.obrotia.app.AlbumEntity).
              | Expected:
              |""".trimMargin() + _infoAlbums + """
              |
              | Found:
              |""".trimMargin() + _existingAlbums)
        }
        val _columnsPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPhotos.put("albumId", TableInfo.Column("albumId", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, 1))
        _columnsPhotos.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsPhotos.put("sizeChoice", TableInfo.Column("sizeChoice", "TEXT", true, 0, null, 1))
        val _foreignKeysPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the on-delete action, the on-update action, then
        // the local and referenced columns. They match the CASCADE and NO ACTION clauses in
        // createAllTables.
        _foreignKeysPhotos.add(TableInfo.ForeignKey("albums", "CASCADE", "NO ACTION",
            listOf("albumId"), listOf("id")))
        val _indicesPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique ascending index on albumId, mirroring the CREATE INDEX statement.
        _indicesPhotos.add(TableInfo.Index("index_photos_albumId", false, listOf("albumId"),
            listOf("ASC")))
        val _infoPhotos: TableInfo = TableInfo("photos", _columnsPhotos, _foreignKeysPhotos,
            _indicesPhotos)
        val _existingPhotos: TableInfo = read(connection, "photos")
        if (!_infoPhotos.equals(_existingPhotos)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |photos(com.obrotia.app.PhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPhotos)
        }
        // Both tables matched, so no message is attached.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // No shadow tables or views exist, so both maps stay empty and only albums and photos are
    // observed for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "albums", "photos")
  }

  /**
   * The true argument tells the clear that these tables carry foreign keys, which governs how the
   * deletes on both tables are run.
   */
  public override fun clearAllTables(): Unit = super.performClear(true, "albums", "photos")

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Only AlbumDao is listed; its converter classes are supplied by AlbumDao_Impl.
    _typeConvertersMap.put(AlbumDao::class, AlbumDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs or auto-migrations are declared, so this method and
   * createAutoMigrations both return empty collections.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same instance from the lazy field.
   */
  public override fun albums(): AlbumDao = albumDao.value
}
