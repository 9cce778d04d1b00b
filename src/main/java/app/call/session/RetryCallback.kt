package app.call.session

class RetryCallback(
    private val client: ChatRoomClient,
    private val generation: Long,
    private val expectedEpoch: Long,
    private val kind: Int,
) : ErrorCodeCallback {

    override fun onResult(code: Int) {
        when (kind) {
            // Both kinds post a LoginCallback; kind 0 uses the constructor that takes
            // generation first.
            0 -> client.post(LoginCallback(generation, client, expectedEpoch, code))
            else -> client.post(LoginCallback(client, generation, expectedEpoch, code))
        }
    }
}
