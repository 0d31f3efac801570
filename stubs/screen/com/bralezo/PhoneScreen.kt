// Stands in for the phone's screen capture, which Robolectric lacks: the system's side of
// MediaProjection (the consent's grant, the projection's stop) and the screen that the system mirrors
// into the virtual display's surface. The real MediaProjectionManager, MediaProjection, DisplayManager
// and ImageReader run on it. Used by the tests and the README's start, never by the app's code.
package com.bralezo

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IDisplayManager
import android.hardware.display.VirtualDisplayConfig
import android.media.Image
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.view.Surface
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers

/**
 * [grant] gives the consent's result data (for RESULT_OK), [show] puts a picture on the screen, and
 * [stop] ends the projection as the system does. Frames reach an ImageReader's planes only with the
 * shadow [Frame]: `@Config(shadows = [PhoneScreen.Frame::class])`.
 */
object PhoneScreen {
    private var picture: Bitmap? = null
    private var callback: IMediaProjectionCallback? = null
    private var wrapped: IDisplayManager? = null  // the display service as [mirror] wrapped it

    // The virtual display: its surface (null while detached), its size, and its last frame, laid out
    // as Bitmap.copyPixelsToBuffer gives it (RGBA_8888 on a phone).
    private var surface: Surface? = null
    private var width = 0
    private var height = 0
    private var frame = ByteArray(0)

    /** A new consent: the intent that the consent screen returns, with the projection in it. */
    @Synchronized fun grant(): Intent {
        picture = null
        surface = null
        mirror()
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection())
    }

    /** Shows [picture] on the screen: the virtual display gets it as a frame of its own size. */
    @Synchronized fun show(picture: Bitmap) {
        this.picture = picture
        post()
    }

    /** The system stops the projection (the user revoked it, or another app took the screen). */
    fun stop() {
        val stopped = synchronized(this) { callback.also { callback = null } }
        stopped?.onStop()
    }

    private fun post() {
        val target = surface ?: return
        val scaled = Bitmap.createScaledBitmap(picture ?: return, width, height, true)
        frame = ByteBuffer.allocate(width * height * 4).also { scaled.copyPixelsToBuffer(it) }.array()
        target.unlockCanvasAndPost(target.lockCanvas(null))
    }

    /** Puts itself between DisplayManager and the display service to follow the virtual display. */
    private fun mirror() {
        val global = DisplayManagerGlobal.getInstance()
        val service = ReflectionHelpers.getField<IDisplayManager>(global, "mDm")
        if (service === wrapped) return
        wrapped = Proxy.newProxyInstance(
            IDisplayManager::class.java.classLoader, arrayOf(IDisplayManager::class.java),
        ) { _, method, args ->
            val result = try {
                method.invoke(service, *args.orEmpty())
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            synchronized(this) {
                when (method.name) {
                    "createVirtualDisplay" -> (args[0] as VirtualDisplayConfig).let {
                        width = it.width
                        height = it.height
                        surface = it.surface
                        post()
                    }
                    "setVirtualDisplaySurface" -> {
                        surface = args[1] as Surface?
                        post()
                    }
                    "releaseVirtualDisplay" -> surface = null
                }
            }
            result
        } as IDisplayManager
        ReflectionHelpers.setField(global, "mDm", wrapped)
    }

    private class Projection : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback) = synchronized(PhoneScreen) { PhoneScreen.callback = callback }
        override fun stop() = PhoneScreen.stop()
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = callback != null
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }

    /** ImageReader's image, whose one plane holds the frame last posted (Robolectric's has none). */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class Frame : ShadowImageReader.ShadowSurfaceImage() {
        @Implementation
        protected fun getPlanes(): Array<Image.Plane> = synchronized(PhoneScreen) {
            val bytes = frame
            val rowStride = width * 4
            arrayOf(object : Image.Plane() {
                override fun getRowStride() = rowStride
                override fun getPixelStride() = 4
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            })
        }
    }
}
