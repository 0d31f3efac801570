package com.bralezo

import android.app.PendingIntent
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class QuickTileTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun tile(running: Boolean): QuickTile {
        // CaptureService sets this flag only while a session runs.
        ReflectionHelpers.setStaticField(CaptureService::class.java, "isRunning", running)
        return Robolectric.buildService(QuickTile::class.java).create().get().apply { onStartListening() }
    }

    @After
    fun stopped() = ReflectionHelpers.setStaticField(CaptureService::class.java, "isRunning", false)

    @Test
    fun runningTileShowsRecordingAndATapStopsTheCapture() {
        val tile = tile(running = true)
        assertEquals(context.getString(R.string.tile_recording), tile.qsTile.subtitle)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        val stop = shadowOf(context).nextStartedService
        assertEquals(CaptureService::class.java.name, stop.component!!.className)
        assertEquals(CaptureService.ACTION_STOP, stop.action)
    }

    @Test
    fun stoppedTileShowsStoppedAndATapOpensMainActivityToStart() {
        val tile = tile(running = false)
        assertEquals(context.getString(R.string.tile_stopped), tile.qsTile.subtitle)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // The system's tile host, which starts the activity the tile hands it.
        var handed: PendingIntent? = null
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, method, args ->
            if (method.name == "startActivity") handed = args[1] as PendingIntent
            null
        }
        ReflectionHelpers.setField(tile, "mService", host)
        tile.onClick()
        val start = shadowOf(handed).savedIntent
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        assertEquals("com.bralezo.START_NOW", start.action)
    }
}
