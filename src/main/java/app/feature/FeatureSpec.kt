package app.feature

/** A named feature; every spec made is added to instances. */
class FeatureSpec(val name: String, val isEnabled: Boolean, val isForced: Boolean) : Feature {
    init {
        instances.add(this)
    }

    companion object {
        @JvmStatic
        val instances: MutableSet<Feature> = HashSet()
    }
}
