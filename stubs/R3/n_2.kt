// Stand-in for okhttp's certificate pinning internals (obfuscated name; only a dead kind of ClientInitTask uses it).
package R3

import java.security.cert.Certificate

/** A TLS handshake: `a()` gives the peer certificates. */
class n_2(private val peerCertificates: List<Certificate>) {
    fun a(): List<Certificate> = peerCertificates
}
