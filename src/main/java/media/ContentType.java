package media;

/** Media format that a metadata entry may wrap. The MP4 entries wrap none. */
public final class ContentType {
}
