/*
 * Posts an ErrorLambda for the sender's owner, turning any nonzero kind into 1.
 */
package app.call.session

class CallbackAction(
    private val sender: DelayedInvoker,
    private val code: Int,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        sender.post(ErrorLambda(sender.owner, code, if (kind == 0) 0 else 1))
    }
}
