package app.bridge

/** Hands on an element read from an array; the element is already boxed by the reflective read. */
object ValueConverter {
    fun convert(value: Any?): Any? = value
}
