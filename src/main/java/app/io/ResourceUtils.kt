/*
 * Extension helpers for closing a resource without losing an earlier error and for mapping a
 * primitive class to its boxed Java class.
 */
package app.io

import java.io.Closeable
import kotlin.reflect.KClass

    /**
     * A null receiver does nothing; without a cause, close errors propagate, and with one they are
     * attached as suppressed so cause stays the primary error.
     */
    fun Closeable?.closeWithSuppressed(cause: Throwable?) {
        if (this == null) {
            return
        }
        if (cause == null) {
            close()
        } else {
            try {
                close()
            } catch (closeError: Throwable) {
                cause.addSuppressed(closeError)
            }
        }
    }

val KClass<*>.wrapperClass: Class<*>
    get() {
        val clazz = java
        if (!clazz.isPrimitive) {
            return clazz
        }
        // Matches on the primitive's Java name, e.g. Int::class.java is named int and maps to
        // java.lang.Integer.
        return when (clazz.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "void" -> Void::class.javaObjectType
            else -> clazz
        }
    }
