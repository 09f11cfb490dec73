/*
 * Hosts the legacy local-albums UI: the activity shows a banner above shared content, and
 * ObrotiaApp is a tabbed screen whose data all comes from one AlbumsViewModel. ObrotiaApp keeps
 * the selected tab, the open album and the upload target, and hands callbacks down so tabs can
 * open an album, start an upload or reset the selection. Uploading takes two steps: a target album
 * id is stored, then the document picker launches and its result is imported into that id. Dialogs
 * change data only through view-model calls, and the lists observe the model's flows to show the
 * results.
 */
package com.obrotia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

class LegacyComposeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge is why LegacyNotice applies safeDrawingPadding itself.
        enableEdgeToEdge()
        setContent {
            LegacyNotice()
        }
    }
}

/**
 * Shared palette for the composables below.
 */
val SkGold = Color(0xFFD4AF37)
val SkBlack = Color(0xFF0B0B0C)
val SkText = Color(0xFFF2EFE8)
val SkPanel = Color(0xFF1C1C1F)
val SkMuted = Color(0xFF8E8C88)

/**
 * Compared by string equality with vm.sizeChoice, so a stored value outside this list selects no
 * radio button.
 */
private val sizeChoices = listOf("Original", "High", "Medium", "Low")

/**
 * A short notice that this is the legacy local-albums screen, with the legacy app below it.
 */
@Composable
fun LegacyNotice() {
    Column(Modifier.fillMaxSize().background(SkBlack).safeDrawingPadding()) {
        Text(
            "Legacy screen: local albums kept only on this device.",
            Modifier.fillMaxWidth().background(SkPanel).padding(12.dp),
            color = SkGold
        )
        // weight(1f) gives the content all height left under the banner.
        Box(Modifier.weight(1f)) { LegacyComposeActivitySingletons.darkThemeContent() }
    }
}

@Composable
fun ObrotiaApp() {
    // viewModel() returns the instance scoped to the current owner, the same one ConnectionPanel
    // obtains.
    val vm: AlbumsViewModel = viewModel()
    val albums by vm.albums.collectAsState()
    // rememberSaveable keeps tab, open album and upload target across activity recreation;
    // uploadTo must survive because the picker result can arrive in a rebuilt activity.
    var tab by rememberSaveable { mutableStateOf(MainTab.ALBUMS) }
    // The album the Live tab shows; null shows the photos of every album.
    var openAlbum by rememberSaveable { mutableStateOf<Long?>(null) }
    var uploadTo by rememberSaveable { mutableStateOf<Long?>(null) }
    // Plain remember, so the album chooser closes if the activity is recreated.
    val chooseAlbum = remember { mutableStateOf(false) }
    // With no stored target the picked URIs are dropped.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uploadTo?.let { vm.import(it, uris) }
    }
    // The target is stored before launching so the picker callback knows which album to import
    // into; only JPEG documents are offered.
    val upload: (Long) -> Unit = { id -> uploadTo = id; picker.launch(arrayOf("image/jpeg")) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = SkPanel) {
                MainTab.entries.forEach {
                    NavigationBarItem(
                        tab == it, { tab = it }, icon = {},
                        label = { Text(it.name.lowercase().replaceFirstChar(Char::uppercase)) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                // Opening an album switches to Live showing it.
                MainTab.ALBUMS -> AlbumsTab(vm, albums) { openAlbum = it.id; tab = MainTab.LIVE }
                // If openAlbum matches no album, for example after deletion, Live gets null; an
                // Upload press without an album opens the chooser instead of the picker.
                MainTab.LIVE -> LiveTab(vm, albums.firstOrNull { it.id == openAlbum }, { openAlbum = null }) { album ->
                    if (album == null) chooseAlbum.value = true else upload(album.id)
                }
                MainTab.SETTINGS -> SettingsTab(vm)
                MainTab.PROFILE -> LazyColumn {
                    // With albums of 3 and 5 photos this reads "2 albums • 8 photos on this
                    // device".
                    item { TopBrand("Profile", "${albums.size} albums • ${albums.sumOf { it.photos }} photos on this device") }
                    item(content = LegacyComposeActivitySingletons.connectionPanelItem)
                }
            }
        }
    }
    if (chooseAlbum.value) {
        // The pick lambda opens the chosen album in Live and starts the picker for it; chooseAlbum
        // is handed over with it.
        val choices: (LazyItemScope, Int, Composer, Int) -> Unit = AlbumsTextItemContent(albums, { album: AlbumSummary ->
            openAlbum = album.id; tab = MainTab.LIVE; upload(album.id)
        }, chooseAlbum)
        AlertDialog(
            { chooseAlbum.value = false },
            { TextButton({ chooseAlbum.value = false }, content = LegacyComposeActivitySingletons.cancelLabel) },
            title = LegacyComposeActivitySingletons.chooseAlbumText,
            text = {
                LazyColumn {
                    // The key lambda reads each album's id; each row is drawn by the choices
                    // lambda.
                    items(albums.size, AlbumsItemKey({ it.id }, albums), AlbumsItemContentType(AlbumsNullContentType, albums)) {
                        choices(this, it, currentComposer, 0)
                    }
                }
            }
        )
    }
}

@Composable
private fun AlbumsTab(vm: AlbumsViewModel, albums: List<AlbumSummary>, onOpenAlbum: (AlbumSummary) -> Unit) {
    // Local create-dialog flag; it resets whenever the tab leaves composition.
    var creating by remember { mutableStateOf(false) }
    val cards: (LazyItemScope, Int, Composer, Int) -> Unit = AlbumsCardItemContent(albums, onOpenAlbum)
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = LegacyComposeActivitySingletons.topBrandItem)
        item(content = LegacyComposeActivitySingletons.connectionPanelItem)
        item {
            Button({ creating = true }, Modifier.padding(horizontal = 16.dp), content = LegacyComposeActivitySingletons.createAlbumButtonLabel)
        }
        item(content = LegacyComposeActivitySingletons.spacerItem)
        items(albums.size, AlbumsItemKey({ it.id }, albums), AlbumsItemContentType(AlbumsNullContentType, albums)) {
            cards(this, it, currentComposer, 0)
        }
    }
    if (creating) {
        // Starts with an empty title; the typed text goes to vm.create.
        TitleDialog("", LegacyComposeActivitySingletons.createAlbumConfirmLabel, { creating = false }) { vm.create(it) }
    }
}

/**
 * The album-name dialog used to create and to rename an album.
 */
@Composable
private fun TitleDialog(initial: String, confirm: @Composable RowScope.() -> Unit, onClose: () -> Unit, onTitle: (String) -> Unit) {
    // remember has no key, so the field keeps its text even if initial changes while the dialog is
    // open.
    var title by remember { mutableStateOf(initial) }
    AlertDialog(
        onClose,
        { Button({ onTitle(title); onClose() }, content = confirm) },
        dismissButton = { TextButton(onClose, content = LegacyComposeActivitySingletons.cancelMutedText) },
        text = { OutlinedTextField(title, { title = it }, singleLine = true, placeholder = LegacyComposeActivitySingletons.weddingAlbumText) }
    )
}

@Composable
private fun LiveTab(vm: AlbumsViewModel, album: AlbumSummary?, onDeleted: () -> Unit, onUpload: (AlbumSummary?) -> Unit) {
    // Keyed by album id, so a new photos flow is created only when the album changes; a null album
    // asks for id 0L, and the list is empty until the flow emits.
    val photos by remember(album?.id) { vm.photos(album?.id ?: 0L) }.collectAsState(emptyList())
    // Three photos per grid row: seven photos give rows of 3, 3 and 1.
    val rows = photos.chunked(3)
    // Shared with each row, which sets it when a photo is tapped; PhotoDialog opens from this id.
    val selectedId = remember { mutableStateOf<Long?>(null) }
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { TopBrand(album?.title ?: "Live", album?.let { "${it.photos} photos • ${it.status}" } ?: "All albums") }
        item(content = LegacyComposeActivitySingletons.connectionPanelItem)
        item {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ onUpload(album) }) { Text("Upload") }
                // Rename and delete appear only for a real album, not for the all-albums view.
                if (album != null) {
                    TextButton({ renaming = true }, content = LegacyComposeActivitySingletons.editLabel)
                    TextButton({ deleting = true }, content = LegacyComposeActivitySingletons.deleteAlbumLabel)
                }
            }
        }
        item(content = LegacyComposeActivitySingletons.spacerItem)
        // With no photos the hint shows and the row loop below adds nothing.
        if (rows.isEmpty()) item(content = LegacyComposeActivitySingletons.uploadHintItem)
        items(rows.size, contentType = AlbumLiveItemContentType(AlbumLiveNullContentType, rows)) {
            AlbumLiveRowContent(rows, selectedId, vm)(this, it)
        }
    }
    if (album != null && renaming) {
        TitleDialog(album.title, LegacyComposeActivitySingletons.okLabel, { renaming = false }) { vm.rename(album.id, it) }
    }
    if (album != null && deleting) {
        AlertDialog(
            { deleting = false },
            { TextButton({ vm.deleteAlbum(album.id); deleting = false; onDeleted() }, content = LegacyComposeActivitySingletons.deleteLabel) },
            dismissButton = { TextButton({ deleting = false }, content = LegacyComposeActivitySingletons.cancelLabel) },
            title = LegacyComposeActivitySingletons.deleteAlbumTitle,
            text = { Text(album.title) }
        )
    }
    // The dialog follows the live list: once the photo leaves it, for example after deletion, the
    // dialog disappears even while selectedId is still set.
    photos.firstOrNull { it.id == selectedId.value }?.let { PhotoDialog(vm, it) { selectedId.value = null } }
}

@Composable
private fun PhotoDialog(vm: AlbumsViewModel, photo: PhotoEntity, onClose: () -> Unit) {
    // Keyed by photo id so another photo resets the field; an edited category is stored only
    // through the Save button.
    var category by remember(photo.id) { mutableStateOf(photo.category) }
    var deleting by remember(photo.id) { mutableStateOf(false) }
    AlertDialog(
        onClose,
        { TextButton(onClose, content = LegacyComposeActivitySingletons.closeText) },
        dismissButton = { TextButton({ deleting = true }, content = LegacyComposeActivitySingletons.deletePhotoLabel) },
        title = { Text(photo.displayName) },
        text = {
            Column {
                // The star reflects photo.favorite as last emitted by the list; vm.favorite
                // receives only the id.
                TextButton({ vm.favorite(photo.id) }) { Text(if (photo.favorite) "★ Favorite" else "☆ Favorite", color = SkGold) }
                OutlinedTextField(category, { category = it }, singleLine = true, label = LegacyComposeActivitySingletons.categoryText)
                TextButton({ vm.category(photo.id, category) }, content = LegacyComposeActivitySingletons.saveCategoryText)
            }
        }
    )
    // Second confirmation before deleting; on confirm both dialogs close through onClose.
    if (deleting) {
        AlertDialog(
            { deleting = false },
            { TextButton({ vm.deletePhoto(photo); deleting = false; onClose() }, content = LegacyComposeActivitySingletons.deletePhotoConfirmText) },
            dismissButton = { TextButton({ deleting = false }, content = LegacyComposeActivitySingletons.cancelPhotoText) },
            title = LegacyComposeActivitySingletons.deletePhotoTitle,
            text = LegacyComposeActivitySingletons.deletePhotoBody
        )
    }
}

@Composable
private fun SettingsTab(vm: AlbumsViewModel) {
    val size by vm.sizeChoice.collectAsState()
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = LegacyComposeActivitySingletons.settingsTopBrandItem)
        item { Text("Photo size", Modifier.padding(horizontal = 16.dp), color = SkMuted) }
        items(sizeChoices.size) {
            // Tapping the row or its radio button calls setSize with the same label.
            Row(Modifier.fillMaxWidth().clickable { vm.setSize(sizeChoices[it]) }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(size == sizeChoices[it], { vm.setSize(sizeChoices[it]) })
                Text(sizeChoices[it])
            }
        }
    }
}

@Composable
fun TopBrand(title: String = "Obrotia", subtitle: String = "Local photo albums") {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(title, color = SkGold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = SkMuted)
    }
}

/**
 * Shows whether an import is running and the last message.
 */
@Composable
fun ConnectionPanel() {
    // Same view-model instance as ObrotiaApp when composed under the same owner, so it shows the
    // same import state.
    val vm: AlbumsViewModel = viewModel()
    val message by vm.message.collectAsState()
    val importing by vm.importing.collectAsState()
    // Modifier order matters: the first padding is the outer margin, the rounded background is
    // drawn inside it, and the last padding insets the text within the panel.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).background(SkPanel, RoundedCornerShape(13.dp)).padding(12.dp)) {
        Text(if (importing) "Importing photos…" else "Local Album • ready", color = SkGold)
        // Without a message the panel shows only its status line.
        message?.let { Text(it, color = SkText) }
    }
}

@Composable
fun AlbumCard(album: AlbumSummary, onClick: () -> Unit) {
    // clickable sits after the background and before the inner padding, so the whole rounded
    // panel, padding included, takes the tap.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(SkPanel, RoundedCornerShape(13.dp)).clickable(onClick = onClick).padding(16.dp)
    ) {
        Text(album.title, color = SkText, fontWeight = FontWeight.Bold)
        Text("${album.photos} photos • ${album.status}", color = SkMuted)
    }
}
