// Starts the stand-ins (Cabinet.kt, SpeedTest.kt) as one HTTPS server on 127.0.0.1:443. The JVM
// hosts file (stubs/hosts) points the app's own addresses at this machine, and the server's
// certificate is signed by a CA made at run time and trusted through javax.net.ssl.trustStore.
package ru.norlatra.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okhttp3.tls.decodeCertificatePem

object StandIns {
    fun start(cabinet: Cabinet = Cabinet()): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                // HTTP/2 names the host in :authority, HTTP/1.1 in Host.
                if ((request.getHeader(":authority") ?: request.getHeader("Host"))?.substringBefore(':') == "speed.cloudflare.com") SpeedTest.answer(request) else cabinet.answer(request)
        }
        server.useHttps(certificates().sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return server
    }

    // The certificates are kept in system properties, so every class loader of the run (each
    // Robolectric sandbox has its own) serves the one CA that the trust store holds.
    private fun certificates(): HandshakeCertificates {
        if (System.getProperty("standin.ca") == null) {
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build()
            val host = HeldCertificate.Builder().signedBy(ca).commonName("cabinet.example")
                .addSubjectAlternativeName("cabinet.example").addSubjectAlternativeName("speed.cloudflare.com").build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", ca.certificate) }
            val file = File("target/stand-in-ca.p12").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("standin.ca", ca.certificatePem())
            System.setProperty("standin.host", host.certificatePem() + host.privateKeyPkcs8Pem())
        }
        val host = HeldCertificate.decode(System.getProperty("standin.host"))
        return HandshakeCertificates.Builder().heldCertificate(host, System.getProperty("standin.ca").decodeCertificatePem()).build()
    }
}
