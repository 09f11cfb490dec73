/*
 * Draws one row of a photo grid, where items is already split into rows and i picks the row. Each
 * photo becomes a square cell that loads its image through vm.file and overlays a gold star when
 * the photo is a favorite. Tapping a cell writes that photo's id into selectedId, the MutableState
 * shared with the caller, which is how a selection leaves this class. A fixed gap follows every
 * row, so consecutive rows are spaced like the cells within a row.
 */
package com.obrotia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class AlbumLiveRowContent(
    private val items: List<List<PhotoEntity>>,
    private val selectedId: MutableState<Long?>,
    private val vm: AlbumsViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
            // With more than three photos, the repeat below runs zero times and the cells narrow.
            val row = items[i]
            // Each cell and each filler spacer has weight 1f, so with two photos the width after
            // 12dp side padding and two 7dp gaps splits into three equal parts, one of them empty.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The tap only assigns the id; tapping the selected photo again writes the same
                // value and does not clear the selection.
                row.forEach { p ->
                    Box(
                        Modifier.weight(1f).aspectRatio(1f)
                            .background(SkPanel, RoundedCornerShape(13.dp)).clickable { selectedId.value = p.id },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // aspectRatio(1f) makes the cell as tall as it is wide, and Crop fills
                        // that square by trimming whatever overflows.
                        AsyncImage(
                            vm.file(p),
                            p.displayName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // The star is declared after the image, so the Box draws it on top at the
                        // TopEnd corner.
                        if (p.favorite) {
                            Text(
                                "★",
                                Modifier.align(Alignment.TopEnd).padding(6.dp),
                                color = SkGold
                            )
                        }
                    }
                }
                // Fill the rest of a short row so cells keep a third of the width
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // This spacer is a sibling of the Row, not inside it, so it adds vertical space below
            // the row instead of another cell.
            Spacer(Modifier.height(7.dp))
    }
}
