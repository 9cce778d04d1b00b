package app.call.session

import kotlin.random.Random

/** Spreads a backoff delay over 80%..120% of its base. */
object BackoffJitter : (Long) -> Long {
    override fun invoke(base: Long): Long = Random.nextLong(4 * base / 5, base * 6 / 5 + 1)
}
