/*
 * Checks the album DAO against a real Room schema held in memory under Robolectric. It covers
 * album summaries with photo counts, photo lists filtered by album and ordered newest first, and
 * the favourite, category and delete queries.
 */
package com.obrotia.app

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlbumDaoTest {
    /**
     * Each test instance gets a fresh in-memory database, so no rows carry over between tests and
     * nothing is written to a database file.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ObrotiaDatabase::class.java).build()
    private val dao = db.albums()

    @After fun close() = db.close()

    /**
     * Inserts one photo and returns the value that later calls use as its id; importedAt sets its
     * place in the newest-first order, and only albumId, name and timestamp vary.
     */
    private suspend fun photo(album: Long, name: String, at: Long) =
        dao.insert(PhotoEntity(albumId = album, fileName = "$name.jpg", displayName = name, sourceUri = "file:///$name", bytes = 1, width = 1, height = 1, importedAt = at))

    @Test
    fun albumsCountPhotosAndPhotosAreGroupedNewestFirst() = runBlocking {
        val first = dao.create(AlbumEntity(title = "zoo"))
        val second = dao.create(AlbumEntity(title = "Beach"))
        photo(second, "a", 1); photo(second, "b", 3); photo(first, "c", 2)
        assertEquals(listOf(AlbumSummary(second, "Beach", 2), AlbumSummary(first, "zoo", 1)), dao.albums().first())
        // Album id 0 lists the photos of every album: c, imported at 2, falls between b at 3 and a
        // at 1.
        assertEquals(listOf("c", "b", "a"), dao.photos(0).first().map { it.displayName })
        assertEquals(listOf("b", "a"), dao.photos(second).first().map { it.displayName })
    }

    @Test
    fun favouriteCategoryAndDeleteWorkOnTheSchema() = runBlocking {
        val first = dao.create(AlbumEntity(title = "One"))
        val second = dao.create(AlbumEntity(title = "Two"))
        val id = photo(second, "p", 1); photo(first, "q", 1)
        dao.favorite(id); dao.category(id, "Bride")
        assertEquals(true to "Bride", dao.albumFiles(second).single().let { it.favorite to it.category })
        // A second favorite call on the same photo clears the flag, so the call toggles it rather
        // than setting it.
        dao.favorite(id)
        assertEquals(false, dao.albumFiles(second).single().favorite)
        dao.deleteAlbum(first); dao.deleteAlbum(second)
        // Album 1 stays; the other album's photos go with it.
        assertEquals(listOf("One"), dao.albums().first().map { it.title })
        assertEquals(listOf("q.jpg"), dao.storedFileNames())
    }
}
