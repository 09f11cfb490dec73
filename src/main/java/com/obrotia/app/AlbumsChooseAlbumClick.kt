package com.obrotia.app

import androidx.compose.runtime.MutableState

private class AlbumsChooseAlbumClick(
    private val onOpenAlbum: (Long) -> Unit,
    private val album: AlbumSummary,
    private val chooseAlbum: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the chooser first, then opens the chosen album by its id.
     */
    override fun invoke() {
        chooseAlbum.value = false
        onOpenAlbum(album.id)
    }
}
