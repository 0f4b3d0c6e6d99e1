/*
 * Saves an image to the device's photo gallery, either downloading it from a URL or reading it
 * from this app's cache folder. The public entry point first checks the storage permission and, if
 * it is missing, asks for it and retries from the result callback. Downloads run on the IO
 * dispatcher under a coroutine timeout and come back as a Result to a main-thread coroutine, which
 * shows the toasts. Writing then picks a file-plus-media-scan path below Android Q, or a
 * MediaStore insert with a pending flag on Q and later.
 */
package com.obvavo.core.tool

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateUtils
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.obvavo.core.forward.ActivityApiCallForward
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Delegating to MainScope makes every launch here start on the main thread, so the toasts in
 * saveImg can be shown directly.
 */
class NativeTool : CoroutineScope by MainScope() {

    companion object {
        /**
         * One shared instance, created on first use; its coroutine scope is never cancelled in
         * this class.
         */
        val S_INSTANCE: NativeTool by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NativeTool() }
    }

    /**
     * 获取若干运行时权限
     */
    private fun obtainIfNeedPermissions(activity: Activity, vararg permission: String): List<String> {
        // Returns only the permissions still denied, so an empty list means the caller may go
        // ahead.
        val rs: MutableList<String> = mutableListOf()
        permission.forEach {
            // Below Android M, permissions are granted at install time, so nothing is added and
            // the list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val hasPermission = ActivityCompat.checkSelfPermission(activity, it)
                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    rs.add(it)
                }
            }
        }
        return rs
    }

    //保存到相册
    fun saveImageToPhotosAlbum(activity: Activity, url: String, type: Int) {
        //存储权限
        val storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val requiredPermissions = obtainIfNeedPermissions(activity, storagePermission)
        if (requiredPermissions.isNotEmpty()) {//任意一个权限未授权都重新申请授权
            // The callback is set up before requestPermissions is called, using the same request
            // code, so it is in place when the result arrives; it checks the permission again
            // instead of reading the result arrays.
            ActivityApiCallForward.receiveOnRequestPermissionsResultBroadcast(activity,
                3000101) {
                val hasPermission = ActivityCompat.checkSelfPermission(activity, storagePermission)
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    saveImg(activity, url, type)
                } else {
                    Toast.makeText(activity, "权限获取失败", Toast.LENGTH_SHORT).show()
                }
            }
            ActivityCompat.requestPermissions(activity,
                arrayOf(storagePermission),
                3000101)
        } else {//已有所有权限
            saveImg(activity, url, type)
        }
    }

    //保存图片
    private fun saveImg(activity: Activity, url: String, type: Int) {
        // Type 0 is a URL to download and type 1 a file name under the local cache folder; any
        // other value does nothing.
        when (type) {
            0 -> {//下载
                // The download suspends on the IO dispatcher, then resumes on the main thread,
                // where the save and the toasts run.
                launch {
                    getNetImageByUrl(url).onSuccess {
                        val isSuccess = saveBitmap(activity, it)
                        LogTool.d(NativeTool::class.java.name, "saveImg isSuccess:${isSuccess}")
                        if (isSuccess) Toast.makeText(activity, "保存图片成功", Toast.LENGTH_SHORT).show()
                        else Toast.makeText(activity, "保存图片失败", Toast.LENGTH_SHORT).show()
                    }.onFailure {
                        Toast.makeText(activity, "图片下载失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            1 -> {//本地图片
                // The local case runs synchronously on the calling thread; a missing or
                // undecodable file gives null, which saveBitmap reports as failure.
                val bitmap = getBitmapFromLocal(activity, url)
                val isSuccess = saveBitmap(activity, bitmap)
                LogTool.d(NativeTool::class.java.name, "saveImg isSuccess:${isSuccess}")
                if (isSuccess) Toast.makeText(activity, "保存图片成功", Toast.LENGTH_SHORT).show()
                else Toast.makeText(activity, "保存图片失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getDiskCachePath(context: Context): String? {
        // Uses external cache when storage is mounted or built in, otherwise internal cache;
        // getBitmapFromLocal builds its path from this same choice.
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            || !Environment.isExternalStorageRemovable()
        ) {
            context.externalCacheDir!!.absolutePath
        } else {
            context.cacheDir.absolutePath
        }
    }

    private fun getBitmapFromLocal(context: Context, url: String): Bitmap? {
        try {
            // For example, url "a.png" reads "<cache path>/file/a.png".
            val imageFile = File(getDiskCachePath(context) + "/file/" + url)
            return FileInputStream(imageFile).use { BitmapFactory.decodeStream(it) }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }

    /**
     * 解决 不建议使用 runCatching的问题（CancellationException）
     */
    inline fun <T, R> T.runCatchingInCoroutine(block: T.() -> R): Result<R> {
        return try {
            Result.success(block())
        } catch (e: Throwable) {
            // Cancellation must propagate so scope cancellation still stops the coroutine; a
            // timeout, like every other throwable, becomes a failed Result.
            if (e is CancellationException && e !is TimeoutCancellationException) {
                throw e
            }
            Result.failure(e)
        }
    }

    /**
     * 只恢复一次：超时取消后不再恢复。A null value is passed on as the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> CancellableContinuation<T>.singleResume(value: T?) {
        // After withTimeout cancels the continuation, isActive is false, so a late download result
        // is dropped instead of resuming twice.
        if (isActive) resume(value as T)
    }

    //获取网络bitmap
    private suspend fun getNetImageByUrl(strUrl: String): Result<Bitmap> {
        return withContext(Dispatchers.IO) {
            // A timeout or a thrown download error becomes Result.failure here, which saveImg
            // shows as the download-failed toast.
            runCatchingInCoroutine {
                // The whole download is capped at 10 s, but this outer timeout can't interrupt the
                // blocking connect and reads below, so connectTimeout and readTimeout bound them.
                withTimeout(10000) {
                    suspendCancellableCoroutine<Bitmap> { cont ->
                        try {
                            val url = URL(strUrl)
                            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                            connection.connectTimeout = 6000 //连接服务器超时 单位毫秒
                            connection.readTimeout = 6000 //读取数据超时 单位毫秒
                            connection.doInput = true
                            connection.useCaches = false
                            connection.connect()
                            val inputStream: InputStream = connection.inputStream
                            val bitmap = BitmapFactory.decodeStream(inputStream)
                            inputStream.close()
                            cont.singleResume(bitmap)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Any exception, including a bad URL or a connect or read timeout, is
                            // reported as one generic RuntimeException; if the timeout has already
                            // cancelled the continuation, this resume is ignored.
                            cont.resumeWithException(RuntimeException("getNetImageByUrl err!"))
                        }
                    }
                }
            }
        }
    }

    //保存bitmap
    private fun saveBitmap(context: Context, bitmap: Bitmap?): Boolean {
        if (bitmap == null) return false
        // Android Q and later must go through MediaStore; older versions write a file directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return saveImageToGallery(context, bitmap)
        else
            return saveImageToGalleryQ(context, bitmap)
    }

    //保存Bitmap到 sdcard/Android/data/{package_name} .
    private fun saveImageToGallery(context: Context, image: Bitmap): Boolean {
        // The name is the current millisecond time, e.g. 1234 becomes "1234_image.png".
        val fileName = System.currentTimeMillis().toString() + "_image.png"
        // If external files storage is unavailable, the block is skipped and the method returns
        // false.
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let {
            val storageDir = it.path + "/"
            val file = File(storageDir + fileName)
            try {
                val fos = FileOutputStream(file)
                val isSuccess = fos.use {
                    // Returns compress's result, flushing the stream before use closes it.
                    image.compress(Bitmap.CompressFormat.PNG, 100, it).also { _ -> it.flush() }
                }
                // Asks the media scanner to index the new file so it shows up in gallery apps;
                // this is sent even when compress returned false.
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)))
                return isSuccess
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    //保存Bitmap到 sdcard/DCIM/ .
    private fun saveImageToGalleryQ(context: Context, image: Bitmap): Boolean {
        //设置保存参数到ContentValues中
        val contentValues = ContentValues()
        // Kept in milliseconds; the MediaStore date columns below take seconds, hence the division
        // by 1000.
        var currentTime = System.currentTimeMillis()
        //设置文件名
        val fileName = System.currentTimeMillis().toString() + "_image.png"
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000)
        contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, currentTime / 1000)
        // Expiry is one day ahead: (currentTime + 86,400,000) / 1000 seconds, so an entry left
        // pending can be cleaned up.
        contentValues.put(MediaStore.MediaColumns.DATE_EXPIRES, (currentTime + DateUtils.DAY_IN_MILLIS) / 1000)
        // While IS_PENDING is 1, other apps don't see the entry, so a half-written image is never
        // shown.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)
        //insert to MediaStore
        val resolver = context.contentResolver
        val uri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        try {
            //保存图片
            val fos = resolver.openOutputStream(uri!!)
            val compress = fos.use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return if (!compress) {
                false
            } else {
                // Only the changed columns are sent: IS_PENDING goes to 0 and the expiry is
                // removed, so the image is published and kept.
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES)
                resolver.update(uri, contentValues, null, null)
                true

            }
        } catch (e: Exception) {
            //在失败的情况下，删除原文件
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The two-argument delete is the Bundle overload from Android R, hence the version
                // check; on Q the partly written entry stays.
                uri?.let { resolver.delete(it, null) }
            }
            return false
        }
    }
}
