package media;

/** Builder that metadata entries add their values to. The MP4 entries add none. */
public final class MetadataBuilder {
}
