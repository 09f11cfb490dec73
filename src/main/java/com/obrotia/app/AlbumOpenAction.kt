package com.obrotia.app

import androidx.compose.runtime.MutableState

class AlbumOpenAction(
    private val onOpenAlbum: (AlbumSummary) -> Unit,
    private val album: AlbumSummary,
    private val chooseAlbum: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the chooser first, then opens the chosen album.
     */
    override fun invoke() {
        chooseAlbum.value = false
        onOpenAlbum(album)
    }
}
