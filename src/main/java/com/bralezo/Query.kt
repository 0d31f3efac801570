package com.bralezo

/** SQL for item filters, with every value bound as an argument. */
object Query {

    /** [args] follow the order of the placeholders in [text]. */
    class Sql(val text: String, val args: List<String>)

    /** Each filter is left out when unset; oldest first. */
    fun pick(
        columns: String,
        from: Long,
        to: Long,
        app: String?,
        term: String?,
        minDwellMs: Long,
        source: String?,
        limit: Int,
    ): Sql {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        fun filter(clause: String, arg: String) {
            where += clause
            args += arg
        }
        if (from > 0) filter("captured_at >= ?", from.toString())
        if (to > 0) filter("captured_at < ?", to.toString())
        if (app != null) filter("app = ?", app)
        if (!term.isNullOrBlank()) filter("text LIKE ? ESCAPE '\\'", "%${escapeLike(term)}%")
        if (minDwellMs > 0) filter("dwell_ms >= ?", minDwellMs.toString())
        if (source != null) filter("source = ?", source)
        var text = "SELECT $columns FROM items"
        if (where.isNotEmpty()) text += " WHERE " + where.joinToString(" AND ")
        text += " ORDER BY captured_at"
        if (limit > 0) {
            text += " LIMIT ?"
            args += limit.toString()
        }
        return Sql(text, args)
    }

    /** Puts '\' before '\', '%' and '_', so the term matches literally under ESCAPE '\'. */
    fun escapeLike(term: String): String =
        term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
