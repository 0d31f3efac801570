package com.bralezo

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick-settings tile: shows whether recording runs; a tap stops it or starts one through MainActivity. */
class QuickTile : TileService() {

    companion object {
        /** Asks the system to refresh the tile after the capture state changed. */
        fun poke(context: Context) =
            requestListeningState(context, ComponentName(context, QuickTile::class.java))
    }

    override fun onStartListening() {
        val tile = qsTile ?: return
        val on = CaptureService.isRunning
        tile.label = getString(R.string.tile_label)
        tile.subtitle = getString(if (on) R.string.tile_recording else R.string.tile_stopped)
        tile.icon = Icon.createWithResource(this, if (on) R.drawable.ic_tile_on else R.drawable.ic_tile_off)
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        if (CaptureService.isRunning) {
            startService(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_STOP))
            return
        }
        // Consent for screen capture can only be asked from an activity.
        val start = Intent(this, MainActivity::class.java)
            .setAction(MainActivity.START_NOW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 14 on, the tile may start an activity only through a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, start, PendingIntent.FLAG_IMMUTABLE))
        else @Suppress("DEPRECATION") startActivityAndCollapse(start)
    }
}
