/*
 * Supplies three shared two-argument selectors, chosen by kind: NO_OP returns Unit and FIRST
 * returns p1.
 */
package app.domain

class DomainSelectors private constructor(private val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> Unit
            // Ties keep the current response: with revisions 5 and 5 the result is p1.
            1 -> { (p1 as ClientDomainsResponse).let { current -> (p2 as ClientDomainsResponse).takeIf { it.revision > current.revision } ?: current } }
            else -> p1
        }
    }

    companion object {
        val NO_OP = DomainSelectors(0)
        val NEWER = DomainSelectors(1)
        val FIRST = DomainSelectors(2)
    }
}
