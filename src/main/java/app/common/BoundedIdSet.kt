package app.common

/** Recently seen ids in insertion order; the owner trims it to [capacity]. */
class BoundedIdSet(val capacity: Int, accessOrder: Boolean) {
    val ids: MutableSet<String> = LinkedHashSet()
}
