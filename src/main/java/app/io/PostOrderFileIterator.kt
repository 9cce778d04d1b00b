/*
 * Yields each direct entry of root from a single listFiles() call, then root itself, then null on
 * every later call; config is stored but not read here.
 */
package app.io

import app.io.walk.FileWalkConfig
import java.io.File

internal class PostOrderFileIterator(
    private val config: FileWalkConfig,
    file: File,
) : FileIterator(file) {
    private var rootVisited = false
    private var children: Array<File>? = null
    private var childIndex = 0
    private var listFailed = false

    override fun next(): File? {
        if (!listFailed && children == null) {
            children = root.listFiles()
            // A null listing is remembered, so later calls skip relisting and fall through to
            // root.
            if (children == null) {
                listFailed = true
            }
        }

        children?.takeIf { childIndex < it.size }?.let {
            return it[childIndex++]
        }
        if (!rootVisited) {
            rootVisited = true
            return root
        }
        return null
    }
}
