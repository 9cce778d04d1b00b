/*
 * Carries one token renewal result and, when invoked, hands it unchanged to the owner's
 * onRenewResult.
 */
package app.call.session

class TokenRenewCallback(private val owner: ChatRoomClient, private val generation: Long, private val sequence: Long, private val token: String, private val code: Int) : () -> Unit {

    override fun invoke() = owner.onRenewResult(generation, sequence, token, code)
}
