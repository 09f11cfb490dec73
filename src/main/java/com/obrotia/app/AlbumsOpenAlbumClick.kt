package com.obrotia.app

private class AlbumsOpenAlbumClick(
    private val onOpenAlbum: (Long) -> Unit,
    private val album: AlbumSummary
) : () -> Unit {
    /**
     * Opens the album by id and changes no chooser state.
     */
    override fun invoke() {
        onOpenAlbum(album.id)
    }
}
