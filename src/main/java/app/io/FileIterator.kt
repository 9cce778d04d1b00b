package app.io

import java.io.File

/** Walks the files under root; next() gives null once the walk is over. */
abstract class FileIterator(val root: File) {
    abstract fun next(): File?
}
