// Stands in for the network the app reaches: one TLS server on 127.0.0.1:443 answers every host
// name the app's code writes (HOSTS) with GoogleApiStandIn or BackendStandIn, chosen by the Host
// header. The names reach 127.0.0.1 through a setting, not a code change: the test JVM runs with
// -Djdk.net.hosts.file=stubs/server/hosts (surefire argLine).
//
// Trust: a CA and a server certificate naming every host are made here at run time (okhttp-tls
// HeldCertificate; no key is committed). The CA goes into a PKCS12 trust store (asked of the "SUN"
// provider, since Robolectric also registers Bouncy Castle) named by javax.net.ssl.trustStore,
// -Password and -Type before the first TLS use, which both HttpURLConnection and OkHttp (Conscrypt
// inside Robolectric) honour with hostname checks on. One CA per JVM: HttpURLConnection's default
// context keeps the trust it first read.
//
// Traps: a server SSLContext made through SunJSSE dies once Robolectric puts Conscrypt first
// (SignatureScheme.<clinit>), so the server's context is made from a Conscrypt provider of its own.
// The stand-ins must be one copy per JVM, shared by the servers and the tests (setPaid …):
// ObrotiaTestRunner keeps these classes out of Robolectric's sandbox and calls start() before any
// test runs. Tests may call start() again; it does nothing the second time.
package com.obrotia.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.Provider
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

object StandIns {
    val HOSTS = listOf(
        "www.googleapis.com", "oauth2.googleapis.com", "gallery.studio.example",
        "gallery.photostudio.example", "gallery.photo-app.example", "www.photo-app.example",
    )
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        // A copy loaded inside a sandbox would be a second server and a second state per JVM.
        check("Sandbox" !in javaClass.classLoader.javaClass.name) { "Run tests that use the stand-ins with @RunWith(ObrotiaTestRunner::class)" }
        val authority = HeldCertificate.Builder().certificateAuthority(0).commonName("Obrotia stand-in CA").build()
        val certificate = HeldCertificate.Builder().signedBy(authority).commonName(HOSTS[0])
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        trust(authority)
        val keys = HandshakeCertificates.Builder().heldCertificate(certificate, authority.certificate).build()
        val conscrypt = Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as Provider
        val context = SSLContext.getInstance("TLS", conscrypt).apply { init(arrayOf(keys.keyManager), null, null) }
        server = MockWebServer().apply {
            protocolNegotiationEnabled = false
            useHttps(context.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = synchronized(StandIns) { route(request) }
            }
            start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443)
        }
    }

    private fun trust(authority: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12", "SUN")
        store.load(null, null)
        store.setCertificateEntry("obrotia-stand-in-ca", authority.certificate)
        val file = File.createTempFile("obrotia-stand-ins", ".p12").apply { deleteOnExit() }
        // The store holds only the public CA certificate; the password is a formality of the format.
        file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun route(request: RecordedRequest): MockResponse = try {
        when (val host = request.getHeader("Host")?.substringBefore(':')) {
            "www.googleapis.com", "oauth2.googleapis.com" -> GoogleApiStandIn.handle(request, host)
            in HOSTS -> BackendStandIn.handle(request)
            else -> BackendStandIn.json(421, JSONObject().put("error", "Misdirected request"))
        }
    } catch (error: Exception) {
        error.printStackTrace()
        BackendStandIn.json(500, JSONObject().put("error", error.toString()))
    }
}
