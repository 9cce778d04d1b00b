package app.live

import android.app.Activity

/** A live screen; its renderer keeps the state it last rendered. */
class LvActivity : Activity() {
    val renderer = Renderer()

    class Renderer {
        var state: LiveUiState? = null

        fun render(state: LiveUiState) {
            this.state = state
        }
    }
}
