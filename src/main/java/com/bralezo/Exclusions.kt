package com.bralezo

import android.content.Context

/** Apps and screens that are never read. */
class Exclusions(context: Context) {

    /** Messaging and password-manager apps from R.string.exclusions_default. */
    private val blocked = context.getString(R.string.exclusions_default).split(',').map { it.trim() }.toSet()

    fun isAppBlocked(packageName: String): Boolean = packageName in blocked

    fun looksSensitive(text: String): Boolean = SensitiveScreen.matches(text)
}
