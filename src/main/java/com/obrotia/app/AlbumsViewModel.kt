/*
 * Holds the album screen's state: the album list as a flow from the repository's DAO, a status
 * message, an import-in-progress flag and a saved size choice. Each edit runs in the background
 * through operation, which turns any failure into message text. Imports run one URI after another,
 * and one summary line is posted when the batch ends.
 */
package com.obrotia.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AlbumsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AlbumRepository(application)
    /**
     * The list starts empty and stays connected to the DAO for five seconds after the last
     * collector leaves, so a short gap in collection keeps the same upstream.
     */
    val albums: StateFlow<List<AlbumSummary>> = repository.dao.albums().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val message = MutableStateFlow<String?>(null)
    val importing = MutableStateFlow(false)
    /**
     * File recovery starts as soon as the view model exists, and message is declared above so a
     * failure has somewhere to go.
     */
    init { operation { repository.recoverFiles() } }
    private val preferences = application.getSharedPreferences(scopedDataName("local_config"), Context.MODE_PRIVATE)
    /**
     * The stored value is "Original" when the key has never been written.
     */
    val sizeChoice = MutableStateFlow(preferences.getString("size", "Original") ?: "Original")
    fun setSize(value: String) { sizeChoice.value = value; preferences.edit().putString("size", value).apply() }
    fun photos(id: Long): Flow<List<PhotoEntity>> = repository.dao.photos(id)
    fun file(photo: PhotoEntity): File = repository.file(photo)
    // Runs the block on the IO dispatcher and reports any non-cancellation failure through message.
    private fun operation(block: suspend () -> Unit) { viewModelScope.launch(Dispatchers.IO) { try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { message.value = error.message ?: "Operation failed" } } }
    /**
     * A blank title makes require throw, and operation reports it as "Failed requirement.".
     */
    fun create(title: String) = operation { require(title.isNotBlank()); repository.dao.create(AlbumEntity(title = title.trim())) }
    fun rename(id: Long, title: String) = operation { require(title.isNotBlank()); repository.dao.rename(id, title.trim()) }
    fun deleteAlbum(id: Long) = operation { repository.deleteAlbum(id) }
    fun deletePhoto(photo: PhotoEntity) = operation { repository.deletePhoto(photo) }
    fun favorite(id: Long) = operation { repository.dao.favorite(id) }
    fun category(id: Long, category: String) = operation { repository.dao.category(id, category.trim()); message.value = "Category saved" }

    fun import(id: Long, uris: List<Uri>) {
        // The flag is checked and set on the caller's thread before launching, so a second call
        // during an import returns at once.
        if (uris.isEmpty() || importing.value) return
        importing.value = true
        // The size is read once, so changing it mid-import does not affect this batch.
        val choice = sizeChoice.value
        viewModelScope.launch(Dispatchers.IO) {
            var count = 0; var errors = 0; var reason: String? = null
            // The finally block clears importing even when the batch is cancelled.
            try {
                uris.forEach {
                    // One failed URI does not stop the loop.
                    try { repository.import(id, it, choice); count++ }
                    catch (error: CancellationException) { throw error }
                    // Only the first failure's message is kept for the summary.
                    catch (error: Exception) { errors++; if (reason == null) reason = error.message }
                }
                // With three URIs where one fails with message M, the text is "Imported 2 JPEG •
                // Failed/skipped 1" followed by a newline and M.
                val suffix = reason?.let { "\n$it" }.orEmpty()
                message.value = "Imported $count JPEG • Failed/skipped $errors$suffix"
            } finally { importing.value = false }
        }
    }
}
