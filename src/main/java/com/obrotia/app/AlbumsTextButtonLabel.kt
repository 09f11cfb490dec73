package com.obrotia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label showing only the album title, drawn in the button's RowScope.
 */
private class AlbumsTextButtonLabel(
    private val album: AlbumSummary
) {
    @Composable
    operator fun RowScope.invoke() {
                Text(album.title)
    }
}
