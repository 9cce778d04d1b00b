// Stand-in for okhttp's CertificatePinner (obfuscated name; its certificateChainCleaner is internal
// to okhttp, so the code reads it here; only a dead kind of ClientInitTask uses it).
package R3

import okhttp3.internal.tls.CertificateChainCleaner

/** A certificate pinner: `certificateChainCleaner` cleans a peer chain for a host. */
class e_2(val certificateChainCleaner: CertificateChainCleaner? = null)
