package app.text

/** Builds a text of the values appended to it, separated by ", ". */
class ToStringBuilder {
    private val builder = StringBuilder()

    fun append(value: Any?) {
        if (builder.isNotEmpty()) builder.append(", ")
        builder.append(value)
    }

    override fun toString(): String = builder.toString()
}
