/*
 * Starts the main activity under Robolectric with ObrotiaTestRunner, drives its WebView page to
 * the finished state and reads status through the JavaScript bridge. It then starts
 * LegacyComposeActivity and prints the texts its Compose tree shows. It runs either as a JUnit
 * test or from main, which prints failure traces and sets the exit code.
 */
package com.obrotia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.obrotia.stubs.ObrotiaTestRunner
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, not a test: runs the app with Robolectric as its Android host and the
 * stand-ins of stubs/ as Google and the backend, and prints what the app shows.
 */
@RunWith(ObrotiaTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is expected to be the first child of the content view; the cast throws
        // otherwise.
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        // The page-finished callback is called by hand and the main looper drained after it, so
        // work posted from that callback runs before the bridge is read.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        shadowOf(Looper.getMainLooper()).idle()
        val bridge = shadowOf(web).getJavascriptInterface("ObrotiaNative") as MainActivity.NativeBridge
        println("MainActivity loaded $url")
        println("ObrotiaNative installed: ${bridge.javaClass.name}")
        println("getDriveStatus(): ${bridge.getDriveStatus()}")
        println("getAppUpdateStatus(): ${bridge.getAppUpdateStatus()}")
        val legacy = Robolectric.buildActivity(LegacyComposeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Depth-first search for the first view that is a ViewRootForTest; it returns null if the
        // tree holds none.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        // Collects the Text semantics of a node and all its descendants in tree order, joining
        // multi-part texts.
        fun texts(node: SemanticsNode): List<String> =
            listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString()) + node.children.flatMap(::texts)
        // Lays out the Compose root before its unmerged semantics are walked; the !! ends the run
        // with an exception when no such root was found.
        val view = root(legacy.window.decorView)!!.apply { measureAndLayoutForTest() }
        println("LegacyComposeActivity shows: ${texts(view.semanticsOwner.unmergedRootSemanticsNode)}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
