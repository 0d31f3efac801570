package com.bralezo

import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerPolicyTest {

    private val context = RuntimeEnvironment.getApplication()
    private val policy = PowerPolicy(context, 3_000)

    @Suppress("DEPRECATION")
    private fun battery(level: Int, plugged: Int = 0) = context.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
    )

    @Test
    fun repeatingScreensStretchTheIntervalUpToACap() {
        assertEquals(3_000, policy.nextIntervalMs(0))
        assertEquals(6_000, policy.nextIntervalMs(5))
        assertEquals(12_000, policy.nextIntervalMs(1_000))
        assertNull(policy.throttleReason())
    }

    @Test
    fun batterySaverAndALowUnpluggedBatteryDoubleTheInterval() {
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        assertEquals(6_000, policy.nextIntervalMs(0))
        assertEquals(context.getString(R.string.power_saver), policy.throttleReason())
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(false)
        battery(level = 16)
        assertNull(policy.throttleReason())
        battery(level = 15)
        assertEquals(24_000, policy.nextIntervalMs(1_000))
        assertEquals(context.getString(R.string.power_low_battery), policy.throttleReason())
        battery(level = 15, plugged = BatteryManager.BATTERY_PLUGGED_AC)
        assertNull(policy.throttleReason())
    }
}
