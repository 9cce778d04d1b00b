// Stand-in for okhttp's certificate pinning internals (obfuscated name; only a dead kind of ClientInitTask uses it).
package R3

/** A connection address: `h.d` is the host name of its URL. */
class a_2(val h: Url) {
    class Url(val d: String)
}
