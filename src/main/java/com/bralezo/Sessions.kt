package com.bralezo

/**
 * Groups timestamped items into sessions (see [Stitch.group]); each session is
 * split into runs of consecutive items from the same app.
 */
object Sessions {

    data class Session<T>(val runs: List<Run<T>>) {
        /** All items of the session, in order. */
        val items: List<T> get() = runs.flatMap { it.items }

        /** The app of each run, in order. */
        val flow: List<String> get() = runs.map { it.app }
    }

    data class Run<T>(val app: String, val items: List<T>)

    /**
     * [at] gives each item's time, [app] the app it came from.
     */
    fun <T> of(items: List<T>, at: (T) -> Long, app: (T) -> String): List<Session<T>> {
        /**
         * Returns early because runsOf reads block.first().
         */
        if (items.isEmpty()) return emptyList()
        /**
         * sortedBy is stable, so items with equal times keep their input order.
         */
        return Stitch.group(items.sortedBy(at), at).map { Session(runsOf(it, app)) }
    }

    private fun <T> runsOf(block: List<T>, app: (T) -> String): List<Run<T>> {
        val runs = ArrayList<Run<T>>()
        var source = app(block.first())
        var run = mutableListOf(block.first())
        for (item in block.drop(1)) {
            val itemApp = app(item)
            // A return to an earlier app opens a new run: apps A, A, B, A give runs A×2, B, A.
            if (itemApp != source) {
                runs += Run(source, run)
                // A new list is made because the finished Run keeps the old one.
                run = ArrayList()
                source = itemApp
            }
            run += item
        }
        runs += Run(source, run)
        return runs
    }
}
