/*
 * Hands an error code back by posting a TokenRenewCallback to the client with the generation,
 * expected epoch and token.
 */
package app.call.session

class TokenRetryCallback(
    private val client: ChatRoomClient,
    private val generation: Long,
    private val expectedEpoch: Long,
    private val token: String,
) : ErrorCodeCallback {

    override fun onResult(code: Int) {
        client.post(TokenRenewCallback(client, generation, expectedEpoch, token, code))
    }
}
