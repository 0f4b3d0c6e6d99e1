/*
 * Robolectric tests for NativeTool.S_INSTANCE.saveImageToPhotosAlbum, judged by the toast text it
 * shows and by the shadow content resolver's recorded inserts and updates. HostActivity relays
 * permission results to ActivityApiCallForward so a waiting receiver can resume the save. Each
 * test instance builds its own activity and routes the first MediaStore insert to an in-memory
 * stream, and storage permission is granted before each test. Type 0 saves take an image URL
 * served by a local HTTP server, while type 1 saves take a file name in the external cache.
 */
package com.obvavo.core.tool

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.obvavo.core.forward.ActivityApiCallForward
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class HostActivity : Activity() {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first, then the result is broadcast so receivers registered through
        // ActivityApiCallForward see it.
        ActivityApiCallForward.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeToolTest {
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val resolver = shadowOf(activity.contentResolver)
    /**
     * Collects the bytes written for the inserted image; on close it records whether no update had
     * run yet, which means the stream was closed while the row was still pending.
     */
    private val album = object : ByteArrayOutputStream() {
        var closedUnpublished = false
        override fun close() { closedUnpublished = resolver.updateStatements.isEmpty() }
    }
    private var server: HttpServer? = null

    init {
        // Inserts get id 1, so the first insert's URI is EXTERNAL_CONTENT_URI/1, exactly the URI
        // the album stream is registered for.
        resolver.setNextDatabaseIdForInserts(1)
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album)
    }

    @Before
    fun grant() {
        shadowOf(activity.application).grantPermissions(storage)
    }

    @After
    fun tearDown() {
        // Stops the server right away, with no delay for open exchanges.
        server?.stop(0)
    }

    private fun png(): ByteArray {
        // A 4x4 red bitmap, so a later decode with width 4 proves the saved bytes are this image.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun serve(body: ByteArray): String {
        // Port 0 lets the OS pick a free port, and the returned URL is built from the port
        // actually bound.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/img") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/img"
    }

    private fun awaitToast(): String? {
        // Polls for up to 15 s, running queued main-looper work every 10 ms so a toast posted back
        // to the main thread appears; returns null if none shows in time.
        val end = System.currentTimeMillis() + 15000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun save(url: String, type: Int): String? {
        NativeTool.S_INSTANCE.saveImageToPhotosAlbum(activity, url, type)
        return awaitToast()
    }

    /**
     * Type-1 tests pass only "a.png", so the file is placed under externalCacheDir/file.
     */
    private fun cacheImage() = File(activity.externalCacheDir, "file").apply { mkdirs() }.resolve("a.png").writeBytes(png())

    private fun assertSavedToDcim() {
        // single() fails on zero or several inserts; the row must be inserted pending (1), updated
        // to 0, and the stream closed before that update.
        val insert = resolver.insertStatements.single().contentValues
        assertEquals(Environment.DIRECTORY_DCIM, insert.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(1, insert.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(album.closedUnpublished)
        val saved = album.toByteArray()
        assertEquals(4, BitmapFactory.decodeByteArray(saved, 0, saved.size).width)
    }

    @Test
    fun downloadSavesToAlbum() {
        assertEquals("保存图片成功", save(serve(png()), 0))
        assertSavedToDcim()
    }

    @Test
    fun downloadFailures() {
        // A body that is not an image gives the save-failed toast, while a freed port with nothing
        // listening gives the download-failed toast.
        assertEquals("保存图片失败", save(serve("not an image".toByteArray()), 0))
        // Clears the last toast so awaitToast waits for the next one instead of returning the old
        // text.
        ShadowToast.reset()
        val port = ServerSocket(0).use { it.localPort }
        assertEquals("图片下载失败", save("http://127.0.0.1:$port/img", 0))
        ShadowToast.reset()
        // The held socket accepts connections but never replies, yet download-failed must still
        // appear within awaitToast's 15 s.
        ServerSocket(0).use { assertEquals("图片下载失败", save("http://127.0.0.1:${it.localPort}/img", 0)) }
    }

    @Test
    fun diskCacheImageSaves() {
        cacheImage()
        assertEquals("保存图片成功", save("a.png", 1))
        assertSavedToDcim()
        ShadowToast.reset()
        assertEquals("保存图片失败", save("missing.png", 1))
    }

    @Test
    fun belowQSavesToPicturesFolder() {
        cacheImage()
        val sdk = Build.VERSION.SDK_INT
        // Level 28 is below Q (29); the finally block restores the real value so other tests run
        // at the normal level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertEquals("保存图片成功", save("a.png", 1))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Below Q the image must land as the only file in the app's external Pictures folder, with
        // no MediaStore insert.
        val saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        val bytes = saved.readBytes()
        assertEquals(4, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test
    fun permissionIsAskedAndItsForwardedResultSaves() {
        cacheImage()
        // With the permission denied, the tool must request it with code 3000101 for this one
        // permission.
        shadowOf(activity.application).denyPermissions(storage)
        NativeTool.S_INSTANCE.saveImageToPhotosAlbum(activity, "a.png", 1)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(3000101, request.requestCode)
        assertEquals(listOf(storage), request.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(storage)
        // A result carrying a different code must be ignored, so no toast appears even after
        // idling.
        activity.onRequestPermissionsResult(3000102, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())

        activity.onRequestPermissionsResult(3000101, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("保存图片成功", awaitToast())
        // Repeating the matching code must not save again; assertSavedToDcim's single() checks
        // that only one insert happened.
        activity.onRequestPermissionsResult(3000101, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertSavedToDcim()
    }

    @Test
    fun refusedPermissionSavesNothing() {
        shadowOf(activity.application).denyPermissions(storage)
        NativeTool.S_INSTANCE.saveImageToPhotosAlbum(activity, "a.png", 1)
        // No cache file is written; a denied result must end in the permission-failed toast.
        activity.onRequestPermissionsResult(3000101, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("权限获取失败", awaitToast())
    }
}
