/*
 * Returns root first, then each direct entry from one listFiles() call, then null; config is kept
 * but not read here.
 */
package app.io

import app.io.walk.FileWalkConfig
import java.io.File

internal class PreOrderFileIterator(
    private val config: FileWalkConfig,
    file: File,
) : FileIterator(file) {
    private var rootVisited = false
    private var children: Array<File>? = null
    private var childIndex = 0

    override fun next(): File? {
        if (!rootVisited) {
            rootVisited = true
            return root
        }
        if (children != null && childIndex >= children!!.size) {
            return null
        }
        if (children == null) {
            children = root.listFiles()
            // An empty listing is stored, so the check above ends later calls, while a null
            // listing leaves children null and is retried on the next call.
            if (children == null || children!!.isEmpty()) {
                return null
            }
        }
        return children!![childIndex++]
    }
}
