package com.obrotia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Button label showing only the album title, drawn in the button's RowScope. Java hands it to
 * rememberComposableLambda, so it takes the compiled (RowScope, Composer, Int) form of the slot.
 */
class AlbumLabelContent(
    private val album: AlbumSummary
) : (RowScope, Composer, Int) -> Unit {
    private val label: @Composable RowScope.() -> Unit = @Composable {
                Text(album.title)
    }

    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) =
        (label as (RowScope, Composer, Int) -> Unit)(scope, composer, changed)
}
