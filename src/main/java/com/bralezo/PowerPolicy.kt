package com.bralezo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager

/** Paces the capture loop: slower while the screen stands still, and slower again to save battery. */
class PowerPolicy(private val context: Context, private val baseIntervalMs: Long) {

    private val power = context.getSystemService(PowerManager::class.java)

    /** Off also while the phone is locked with the screen dark. */
    val isScreenOn: Boolean get() = power.isInteractive

    /** Every [STRETCH_STEP] unchanged frames add one base interval, up to [MAX_STRETCH] times the base. */
    fun nextIntervalMs(skipStreak: Int): Long {
        val interval = baseIntervalMs * (1 + skipStreak / STRETCH_STEP).coerceAtMost(MAX_STRETCH)
        return if (throttleReason() != null) interval * 2 else interval
    }

    /** Why capture is slowed for the battery, for the notification; null while it is not. */
    fun throttleReason(): String? = when {
        power.isPowerSaveMode -> context.getString(R.string.power_saver)
        isBatteryLow() -> context.getString(R.string.power_low_battery)
        else -> null
    }

    private fun isBatteryLow(): Boolean {
        // The sticky battery broadcast is read without registering a receiver.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        return level >= 0 && level * 100 <= scale * LOW_BATTERY_PERCENT &&
            battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0
    }

    private companion object {
        const val STRETCH_STEP = 5
        const val MAX_STRETCH = 4
        const val LOW_BATTERY_PERCENT = 15
    }
}
