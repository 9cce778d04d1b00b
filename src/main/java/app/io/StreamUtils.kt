/*
 * Copies a stream into a file in buffered chunks and looks up a feature's enabled state by name
 * among the FeatureSpec instances.
 */
package app.io

import app.feature.Feature
import app.feature.FeatureRegistry
import app.feature.FeatureSpec
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.HashSet

fun InputStream.copy(output: FileOutputStream, bufferSize: Int): Long {
    val buffer = ByteArray(bufferSize)
    var len = read(buffer)
    var bytes = 0L
    // read returns -1 at end of stream; e.g. 10000 bytes with bufferSize 4096 are copied in reads
    // of 4096, 4096 and 1808.
    while (len >= 0) {
        output.write(buffer, 0, len)
        bytes += len
        len = read(buffer)
    }
    return bytes
}

fun isFeatureEnabled(feature: String): Boolean {
    // Touching the registry makes sure every feature has been registered.
    FeatureRegistry.firstFeature
    val configured = Collections.unmodifiableSet(FeatureSpec.instances)
        .filterTo(HashSet<Feature>()) { (it as FeatureSpec).name == feature }

    if (configured.isEmpty()) {
        throw RuntimeException("Unknown feature $feature")
    }

    // If several specs share the name, any one that is enabled or forced turns the feature on.
    return configured.any { (it as FeatureSpec).let { spec -> spec.isEnabled || spec.isForced } }
}
