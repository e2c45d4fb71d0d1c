package f.a

object f_2 {
    /** The listeners waiting for su's answer. */
    @JvmField
    val k = mutableListOf<(Boolean) -> Unit>()
}
