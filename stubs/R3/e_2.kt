// Stand-in for okhttp's certificate pinning internals (obfuscated name; only a dead kind of ClientInitTask uses it).
package R3

import java.security.cert.Certificate

/** A certificate pinner; `b` cleans a peer chain for a host (here the chain is kept as sent). */
class e_2(val b: e_2? = null) {
    fun i(hostname: String, certs: List<Certificate>): List<Certificate> = certs
}
