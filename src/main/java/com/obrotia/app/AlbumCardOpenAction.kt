package com.obrotia.app

class AlbumCardOpenAction(
    private val onOpenAlbum: (AlbumSummary) -> Unit,
    private val album: AlbumSummary
) : () -> Unit {
    /**
     * Opens the album and changes no chooser state.
     */
    override fun invoke() {
        onOpenAlbum(album)
    }
}
