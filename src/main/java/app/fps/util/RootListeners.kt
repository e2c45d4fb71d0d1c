/*
 * Holds callbacks still awaiting su; removing one cancels its call.
 */
package app.fps.util

object RootListeners {
    /** The listeners waiting for su's answer. */
    @JvmField
    val pending = mutableListOf<(Boolean) -> Unit>()
}
