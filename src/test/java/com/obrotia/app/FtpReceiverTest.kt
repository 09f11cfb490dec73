/*
 * Tests the FTP receiver from the page's start call to a camera's login. bridge.startFtp asks the
 * system to start FtpService, and the test then runs the service start that Robolectric recorded.
 * An Apache Commons Net FTPClient then connects to localhost port 2121. The receiver runs only for
 * a signed-in account that BackendStandIn.setPaid marks as paid, and its credentials come from
 * getFtpStatus. Credentials can change only while the receiver is stopped.
 */
package com.obrotia.app

import com.obrotia.stubs.BackendStandIn
import com.obrotia.stubs.GoogleApiStandIn
import com.obrotia.stubs.ObrotiaTestRunner
import java.io.ByteArrayInputStream
import org.apache.commons.net.ftp.FTPClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(ObrotiaTestRunner::class)
class FtpReceiverTest {
    private val activity = freshPhotoRuntime().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val bridge = activity.bridge
    private var service: ServiceController<FtpService>? = null

    @After
    fun stop() { service?.destroy() }

    private fun status() = JSONObject(bridge.getFtpStatus())

    // The page starts the receiver; the system then runs FtpService with the intent the bridge sent.
    private fun start(): JSONObject {
        val answer = JSONObject(bridge.startFtp("album-ftp"))
        // lastOrNull takes the latest recorded start of FtpService. If there is none, the service
        // is never created; otherwise it is created and given onStartCommand with flags 0 and
        // start id 1.
        shadowOf(activity.application).allStartedServices.lastOrNull { it.component?.className == FtpService::class.java.name }
            ?.let { service = Robolectric.buildService(FtpService::class.java, it).create().startCommand(0, 1) }
        return answer
    }

    // The greeting's text is a hidden (empty) string, so the client takes a bare "220 " as cameras do.
    private fun connect(user: String, password: String) = FTPClient().let { client ->
        client.isStrictReplyParsing = false
        client.connect("localhost", 2121)
        // The client is returned next to the login result so that a test can read replyCode after
        // a refused login.
        client.login(user, password) to client
    }

    @Test
    fun aPaidAccountsCameraLogsInWithTheShownCredentials() {
        val email = "ftp.receiver@example.com"
        BackendStandIn.setPaid(GoogleApiStandIn.subjectFor(email), 3_600_000L)
        signInAs(email)
        assertTrue(start().getBoolean("ok"))
        val shown = status()
        assertTrue(shown.getBoolean("running"))
        // The status shows the port the client connects to and the album that was passed to
        // startFtp.
        assertEquals(2121, shown.getInt("port"))
        assertEquals("album-ftp", shown.getString("albumId"))

        val (loggedIn, camera) = connect(shown.getString("username"), shown.getString("password"))
        assertTrue(loggedIn)
        // Today's behaviour: STOR's file-name pattern is one of the hidden (empty) strings, so no
        // name matches and every JPEG is refused.
        camera.enterLocalPassiveMode()
        assertFalse(camera.storeFile("DSC00001.JPG", ByteArrayInputStream(testJpeg())))
        assertEquals(550, camera.replyCode)
        camera.disconnect()

        // A wrong password fails the login with reply 530.
        val (wrongIn, intruder) = connect(shown.getString("username"), "not-" + shown.getString("password"))
        assertFalse(wrongIn)
        assertEquals(530, intruder.replyCode)
        intruder.disconnect()
    }

    @Test
    fun theReceiverIsRefusedWithoutAnAccountOrALease() {
        // Without an account, startFtp answers ok false and no service start is recorded.
        bridge.disconnectGoogleDrive()
        assertFalse(start().getBoolean("ok"))
        assertEquals(null, service)

        // This account was never passed to setPaid, so the receiver reports not running whatever
        // startFtp answers.
        signInAs("ftp.unpaid@example.com")
        start()
        assertFalse(status().getBoolean("running"))
    }

    @Test
    fun credentialsCannotChangeWhileTheReceiverRuns() {
        val email = "ftp.credentials@example.com"
        BackendStandIn.setPaid(GoogleApiStandIn.subjectFor(email), 3_600_000L)
        signInAs(email)
        start()
        assertTrue(status().getBoolean("running"))
        // While the receiver runs, the credential update answers ok false.
        assertFalse(JSONObject(bridge.updateFtpCredentials("camera-one", "secret-123")).getBoolean("ok"))

        // stopFtp only leads Robolectric to record a stop request, so the test checks that request
        // and then destroys the controller itself. Clearing the field keeps @After from destroying
        // the service a second time.
        bridge.stopFtp()
        assertEquals(FtpService::class.java.name, shadowOf(activity.application).nextStoppedService.component?.className)
        service!!.destroy().also { service = null }
        assertTrue(JSONObject(bridge.updateFtpCredentials("camera-one", "secret-123")).getBoolean("ok"))
        // After a restart the status shows the credentials set while the receiver was stopped.
        start()
        assertEquals("camera-one", status().getString("username"))
        assertEquals("secret-123", status().getString("password"))
    }
}
