/*
 * Two-argument action chosen by kind: kind 0 only casts both arguments to strings and payload to
 * RtcController, which throws on a wrong type, then returns Unit; other kinds block the calling
 * thread on a ScopeLaunchCoroutine built from the router payload, the failed endpoint and a
 * millisecond budget, and return its Boolean.
 */
package app.rtc

import app.api.ApiEndpoint
import app.bridge.ScopeLaunchCoroutine
import app.domain.DomainRouter
import kotlinx.coroutines.runBlocking

class TaggedBinaryAction(
    val payload: Any,
    val kind: Int,
) : (Any?, Any?) -> Any {

    override fun invoke(p1: Any?, p2: Any?): Any =
        when (kind) {
            0 -> {
                p1 as String
                p2 as String
                payload as RtcController
                // Tag/message sink: nothing is recorded here.
                Unit
            }
            else -> {
                val failed = p1 as ApiEndpoint
                val budgetMs = (p2 as Number).toLong()
                runBlocking(
                    block = ScopeLaunchCoroutine(
                        budgetMs,
                        null,
                        payload as DomainRouter,
                        failed,
                    ),
                ) as Boolean
            }
        }
}
