package com.bralezo

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/** Usage access, which the foreground-app check needs. */
object UsageAccess {
    fun isGranted(context: Context): Boolean =
        context.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
}
