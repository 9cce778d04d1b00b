package app.io.walk

/** Settings of a file walk; the pre-order and post-order iterators take it but read nothing from it. */
class FileWalkConfig
