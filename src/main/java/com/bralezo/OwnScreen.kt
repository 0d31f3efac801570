package com.bralezo

/** Set by MainActivity while its screen is shown, so the app never records itself. */
object OwnScreen {
    @Volatile var isVisible = false
}
