// Stand-in for a media3 Player.Listener callback argument type (obfuscated name; media3 is not
// served here); the stand-in player never sends it.
package Z;

public final class I_2 {
}
