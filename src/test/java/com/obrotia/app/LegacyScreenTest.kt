/*
 * Drives the legacy Compose albums screen under Robolectric and checks both what the screen shows
 * and what the album DAO stores. The screen is never touched through views: the helpers find
 * semantics nodes by their text or content description and call their click and set-text actions
 * directly. Every action ends in settle(), which runs the main looper and lays out each compose
 * root. waitFor() repeats settle() until a check holds, so database writes and imports that finish
 * later can still land. Each test instance builds its own activity, DAO and view model, and
 * closeDatabase() tears them down so the next test starts on a new database.
 */
package com.obrotia.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LegacyScreenTest {
    /**
     * setup() takes the activity through create, start and resume, so the screen is already
     * composed when the fields below and the tests read it.
     */
    private val controller = Robolectric.buildActivity(LegacyComposeActivity::class.java).setup()
    private val activity = controller.get()
    private val dao = ObrotiaDatabase.get(activity).albums()
    // The screen's own view model, which names the photo files.
    private val vm = ViewModelProvider(activity)[AlbumsViewModel::class.java]

    // Compose's main dispatcher and the database are one per process: the looper is drained before
    // Robolectric drops what is queued, and the next test opens its own database.
    @After fun closeDatabase() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ObrotiaDatabase.get(activity).close()
        // The private static field is set to null by reflection, so the closed database is not
        // handed to the next test's ObrotiaDatabase.get call.
        ObrotiaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // The compose roots of the activity and of every open dialog. Robolectric draws nothing, so
    // settle() lays them out as Compose's own test rule does.
    private fun roots(): List<ViewRootForTest> {
        // A depth-first search that returns the first ViewRootForTest under a view. A view that is
        // itself a root is returned without its children being searched.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        // Only dialogs that are still showing count, so the nodes of a dismissed dialog can't be
        // matched. Dialog roots come after the activity root in this list.
        val views = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return views.mapNotNull(::root)
    }
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // The unmerged tree is walked, so every text node is visited on its own. A button's label
        // can sit on a child while the click action sits on an ancestor, and click() climbs up to
        // it.
        return roots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }
    /**
     * Text is preferred over content description, and several text entries are joined with ", ".
     * Nodes that have neither give null, and texts() drops them.
     */
    private fun SemanticsNode.label() = config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
    private fun texts() = nodes().mapNotNull { it.label() }
    /**
     * Each of the three rounds runs 50 ms of looper time, re-measures every root, and then really
     * sleeps 20 ms so that background threads can post their results.
     */
    private fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); roots().forEach { it.measureAndLayoutForTest() }; Thread.sleep(20) }
    private fun waitFor(check: () -> Boolean) {
        // There are 100 attempts, each with at least 60 ms of real sleep, so a check waits at
        // least about 6 seconds before failing with the labels currently on screen.
        repeat(100) { settle(); if (check()) return }
        throw AssertionError("not shown; screen has ${texts()}")
    }
    private fun click(label: String) {
        waitFor { texts().contains(label) }
        // last() picks the match that roots() lists last. When a label is on the screen and also
        // in an open dialog, the dialog's node wins.
        var node: SemanticsNode? = nodes().last { it.label() == label }
        // If no ancestor has a click action, node ends up null and the !! below throws.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        settle()
    }
    private fun type(text: String) {
        waitFor { nodes().any { SemanticsActions.SetText in it.config } }
        // Types into the first editable node found, so a screen with two text fields would always
        // fill the first one.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }
    private fun createAlbum(title: String): Long {
        click("＋ Create Album"); type(title); click("Create Album")
        waitFor { texts().contains(title) }
        // first() on the flow takes its current list. If two albums share a title, the first one
        // in that list gives the id.
        return runBlocking { dao.albums().first().first { it.title == title }.id }
    }
    /**
     * Writes a blank 40×30 image. The same name is reused across calls, so a second call
     * overwrites the earlier file.
     */
    private fun image(name: String, format: String) = File(activity.cacheDir, name).also {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, it)
    }
    // Opens the album, picks two JPEGs and one PNG in the system picker, and waits for the report.
    private fun importInto(title: String) {
        click(title); click("Upload")
        // The picker intent only exists after the Upload click above. This reads the result launch
        // that the click started.
        val started = shadowOf(activity).nextStartedActivityForResult
        // newRawUri holds the first URI, and addItem adds the other two, so the picker returns
        // three items.
        val picked = ClipData.newRawUri(null, Uri.fromFile(image("a.jpg", "jpg"))).apply {
            addItem(ClipData.Item(Uri.fromFile(image("b.jpg", "jpg")))); addItem(ClipData.Item(Uri.fromFile(image("c.png", "png"))))
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // The report expected here counts the two JPEGs as imported and the PNG as failed or
        // skipped.
        waitFor { texts().any { it.startsWith("Imported 2 JPEG • Failed/skipped 1") } }
    }

    @Test
    fun showsTheNoticeAndTheAlbumsTab() {
        waitFor { texts().containsAll(listOf("Legacy screen: local albums kept only on this device.", "＋ Create Album", "Albums", "Live")) }
    }

    @Test
    fun createListsTheAlbumAndABlankTitleFails() {
        createAlbum("Wedding 2026")
        click("＋ Create Album"); type("   "); click("Create Album")
        // "Failed requirement." is the message Kotlin's require gives when no message is passed,
        // so the blank title reaches a require check.
        waitFor { texts().contains("Failed requirement.") }
    }

    @Test
    fun importStoresJpegsAndSkipsThePng() {
        val id = createAlbum("Import album")
        importInto("Import album")
        val photos = runBlocking { dao.albumFiles(id) }
        assertEquals(2, photos.size)
        // vm.file maps each stored row to its photo file, so both rows must have a real file
        // behind them.
        assertTrue(photos.all { vm.file(it).isFile })
    }

    @Test
    fun favouriteToggles() {
        val id = createAlbum("Favourite album")
        importInto("Favourite album")
        // Opens the first imported photo by its display name, then toggles its star label.
        click(runBlocking { dao.albumFiles(id).first().displayName }); click("☆ Favorite")
        waitFor { texts().contains("★ Favorite") }
        assertEquals(1, runBlocking { dao.albumFiles(id) }.count { it.favorite })
        click("★ Favorite")
        waitFor { texts().contains("☆ Favorite") }
        assertEquals(0, runBlocking { dao.albumFiles(id) }.count { it.favorite })
    }

    @Test
    fun deletingAnAlbumRemovesItsPhotosAndFiles() {
        createAlbum("Kept album") // album 1 is never deleted
        val id = createAlbum("Gone album")
        importInto("Gone album")
        val files = runBlocking { dao.albumFiles(id) }.map(vm::file)
        // The first click hits the album's Delete. The second click matches the last node labelled
        // Delete, which comes from a dialog when one is open.
        click("Delete"); click("Delete")
        // Both the rows and their files are polled, because the deletion finishes after the click
        // returns.
        waitFor { runBlocking { dao.albumFiles(id).isEmpty() } && files.none(File::exists) }
        assertFalse(runBlocking { dao.albums().first() }.any { it.id == id })

        // Deleting album 1 is refused, and its photo keeps its file.
        val repository = AlbumRepository(activity)
        // Imports d.jpg straight into album 1 through the repository, then asks to delete album 1.
        // kept is the new photo's id.
        val kept = runBlocking { repository.import(1, Uri.fromFile(image("d.jpg", "jpg")), "Original").also { repository.deleteAlbum(1) } }
        assertTrue(repository.file(runBlocking { dao.albumFiles(1) }.single { it.id == kept }).isFile)
    }
}
