package com.obrotia.app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The legacy local-albums database. ObrotiaDatabase_Impl and AlbumDao_Impl are kept in the tree,
 * so no Room compiler runs over this class.
 */
@Database(entities = [AlbumEntity::class, PhotoEntity::class], version = 1, exportSchema = false)
abstract class ObrotiaDatabase : RoomDatabase() {
    abstract fun albums(): AlbumDao

    companion object {
        @Volatile private var instance: ObrotiaDatabase? = null

        // One database per process, opened with the application context.
        fun get(context: Context): ObrotiaDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ObrotiaDatabase::class.java, "${scopedDataName("albums")}.db")
                .build().also { instance = it }
        }
    }
}
