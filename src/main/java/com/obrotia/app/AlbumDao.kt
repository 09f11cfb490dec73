/*
 * Room data access for albums and their photos. The Flow queries give a live album list with photo
 * counts and a filterable photo list. The suspend methods create, rename and delete albums, and
 * insert, update and delete photos.
 */
package com.obrotia.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AlbumDao {
    /**
     * The correlated subquery counts each album's photos. Titles sort ascending and ignore case.
     */
    @Query("SELECT id,title,(SELECT COUNT(*) FROM photos WHERE albumId=albums.id) AS photos FROM albums ORDER BY title COLLATE NOCASE ASC")
    fun albums(): Flow<List<AlbumSummary>>

    /**
     * An albumId of 0 matches every photo, so photos(0) returns the whole library. Results group
     * by album and put the newest import first within each album.
     */
    @Query("SELECT * FROM photos WHERE (:albumId=0 OR albumId=:albumId) ORDER BY albumId ASC, importedAt DESC")
    fun photos(albumId: Long): Flow<List<PhotoEntity>>

    @Insert
    suspend fun create(album: AlbumEntity): Long

    @Query("UPDATE albums SET title=:title WHERE id=:id")
    suspend fun rename(id: Long, title: String)

    /**
     * The value flips inside SQL without a prior read, so two calls restore the original flag.
     */
    @Query("UPDATE photos SET favorite=NOT favorite WHERE id=:id")
    suspend fun favorite(id: Long)

    @Query("UPDATE photos SET category=:category WHERE id=:id")
    suspend fun category(id: Long, category: String)

    /**
     * The id<>1 guard means album 1 is never removed by this query. An unknown id deletes nothing.
     */
    @Query("DELETE FROM albums WHERE id=:id AND id<>1")
    suspend fun deleteAlbum(id: Long)

    @Query("SELECT * FROM photos WHERE albumId=:id")
    suspend fun albumFiles(id: Long): List<PhotoEntity>

    @Query("DELETE FROM photos WHERE id=:id")
    suspend fun deletePhoto(id: Long)

    /**
     * A conflicting row is replaced instead of failing. The returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(photo: PhotoEntity): Long

    @Query("SELECT fileName FROM photos")
    suspend fun storedFileNames(): List<String>
}
