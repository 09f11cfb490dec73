/*
 * Holds the app's reusable composable lambdas as properties of a single object, so each lambda is
 * created once and the same instance is passed wherever it is used. darkThemeContent is the root
 * entry: it applies a dark Material3 color scheme around obrotiaApp, which renders ObrotiaApp. The
 * rest are fixed labels, titles and lazy-list items, each typed to the receiver its slot expects.
 */
package com.obrotia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * Shared composable lambdas used by the legacy Compose screens.
 */
object LegacyComposeActivitySingletons {
    val obrotiaApp: @Composable () -> Unit = @Composable { ObrotiaApp() }

    /**
     * Sets primary to SkGold with SkBlack content on it, background to SkBlack, and surface to
     * SkPanel, with SkText on both; any color role not listed keeps darkColorScheme's default. The
     * content lambda is read from obrotiaApp each time this runs.
     */
    val darkThemeContent: @Composable () -> Unit = @Composable {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = SkGold,
                onPrimary = SkBlack,
                background = SkBlack,
                onBackground = SkText,
                surface = SkPanel,
                onSurface = SkText
            ),
            content = obrotiaApp
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so labels typed this
     * way can be passed to a button as they are.
     */
    val okLabel: @Composable RowScope.() -> Unit = @Composable { Text("OK") }

    /**
     * Has no receiver, so it fits slots typed as plain composable lambdas, such as dialog titles.
     */
    val titleText: @Composable () -> Unit = @Composable { Text("Obrotia") }

    val createAlbumConfirmLabel: @Composable RowScope.() -> Unit = @Composable { Text("Create Album") }

    val chooseAlbumText: @Composable () -> Unit = @Composable { Text("Choose album for Upload") }

    /**
     * The LazyItemScope receiver matches the content of LazyListScope.item, so properties like
     * this can be handed straight to a lazy list.
     */
    val topBrandItem: @Composable LazyItemScope.() -> Unit = @Composable { TopBrand() }

    /**
     * Adds a 20 dp vertical gap as its own list item.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(20.dp))
    }

    val createAlbumButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("＋ Create Album", fontWeight = FontWeight.Bold)
    }

    val deleteLabel: @Composable RowScope.() -> Unit = @Composable { Text("Delete") }

    val cancelLabel: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

    val deleteAlbumTitle: @Composable () -> Unit = @Composable { Text("Delete Album?") }

    val editLabel: @Composable RowScope.() -> Unit = @Composable { Text("Edit") }

    /**
     * Shows the same text as deleteLabel but is a separate lambda, so changing one leaves the
     * other as it is.
     */
    val deleteAlbumLabel: @Composable RowScope.() -> Unit = @Composable { Text("Delete") }

    val connectionPanelItem: @Composable LazyItemScope.() -> Unit = @Composable { ConnectionPanel() }

    val uploadHintItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Tap Upload to select JPEG photos", modifier = Modifier.padding(16.dp), color = SkMuted)
    }

    val categoryText: @Composable () -> Unit = @Composable { Text("Category") }

    val saveCategoryText: @Composable RowScope.() -> Unit = @Composable { Text("Save category") }

    val deletePhotoLabel: @Composable RowScope.() -> Unit = @Composable { Text("Delete") }

    val closeText: @Composable RowScope.() -> Unit = @Composable { Text("Close") }

    val deletePhotoTitle: @Composable () -> Unit = @Composable { Text("Delete photo?") }

    val deletePhotoConfirmText: @Composable RowScope.() -> Unit = @Composable { Text("Delete") }

    val cancelPhotoText: @Composable RowScope.() -> Unit = @Composable { Text("Cancel") }

    val deletePhotoBody: @Composable () -> Unit = @Composable {
        Text("Only the app's local copy will be removed.")
    }

    /**
     * Calls TopBrand with two strings, where topBrandItem calls it with no arguments.
     */
    val settingsTopBrandItem: @Composable LazyItemScope.() -> Unit = @Composable {
        TopBrand("Settings", "Obrotia configuration")
    }

    val weddingAlbumText: @Composable () -> Unit = @Composable { Text("เช่น Wedding 2026") }

    /**
     * Matches cancelLabel except that the text is tinted SkMuted.
     */
    val cancelMutedText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel", color = SkMuted)
    }
}
