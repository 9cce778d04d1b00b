/*
 * Obtains the WebView support-library provider factory through reflection, and reads a whole
 * Reader into one String.
 */
package app.io

import android.os.Build
import android.webkit.WebView
import java.io.Reader
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException

@Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class,
)
fun loadProviderFactory(): InvocationHandler {
    // From API 28 the WebView class loader is public; earlier versions take the loader of the
    // provider returned by WebView's hidden static getFactory.
    val bridgeClassLoader = if (Build.VERSION.SDK_INT >= 28) {
        WebView.getWebViewClassLoader()
    } else {
        val provider = try {
            val getFactory = WebView::class.java
                .getDeclaredMethod("getFactory")
                .apply { isAccessible = true }
            getFactory.invoke(null)
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
        provider!!.javaClass.classLoader
    }
    // Passing false loads the class without running its static initializer; the static method is
    // invoked with a null receiver and its result cast.
    return Class.forName(
        "org.chromium.support_lib_glue.SupportLibReflectionUtil",
        false,
        bridgeClassLoader,
    ).getDeclaredMethod("createWebViewProviderFactory")
        .invoke(null) as InvocationHandler
}

fun Reader.readAll(): String =
    StringWriter().let { writer ->
        val buffer = CharArray(8192)
        var read = read(buffer)
        // Reads in 8192-char chunks until read returns -1; the reader is not closed here.
        while (read >= 0) {
            writer.write(buffer, 0, read)
            read = read(buffer)
        }
        writer.toString()
    }
