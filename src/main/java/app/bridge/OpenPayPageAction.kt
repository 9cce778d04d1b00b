package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a pay H5 page in the browser, from the application context. */
class OpenPayPageAction(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
