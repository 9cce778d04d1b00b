// Stand-in (not served here): media3's MediaLoadData (opaque here).
package loading;

public class MediaLoadData {
}
