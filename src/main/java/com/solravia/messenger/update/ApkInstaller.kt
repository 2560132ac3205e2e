/*
 * Downloads an update APK through the system DownloadManager into the app's external files
 * Downloads directory, reports progress and the finished file for a download id, checks a SHA-256
 * hash and opens the system installer. The id returned by enqueueDownload is the key that progress
 * and localFile query. localFile yields a File only once the download has succeeded, and
 * verifySha256 and install each take such a File.
 */
package com.solravia.messenger.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ApkInstaller @Inject constructor(
    @ApplicationContext private val ctx: Context,
) {
    /**
     * Looked up from the context on every access rather than stored.
     */
    private val dm: DownloadManager
        get() = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    fun enqueueDownload(url: String, version: String): Long {
        // The version goes into the name, so "1.2.0" gives messenger-1.2.0.apk.
        val fileName = "messenger-$version.apk"

        // Remove any stale file from a previous run
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()

        val req = DownloadManager.Request(Uri.parse(url))
            .setTitle("Messenger update")
            .setDescription("Downloading v$version")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // File lives in the app-private external files dir
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fileName)
            .setMimeType("application/vnd.android.package-archive")

        // The returned id identifies this download's row for later queries.
        return dm.enqueue(req)
    }

    fun localFile(downloadId: Long): File? {
        dm.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
            if (c == null || !c.moveToFirst()) return null
            val statusCol = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
            // getColumnIndex gives -1 for a missing column, and pending, running or failed
            // downloads also give null.
            if (statusCol < 0 || c.getInt(statusCol) != DownloadManager.STATUS_SUCCESSFUL) return null
            val uriCol = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            if (uriCol < 0) return null
            val localUriStr = c.getString(uriCol) ?: return null
            // The local URI is a file URI, and only its path is kept to build the File.
            return File(Uri.parse(localUriStr).path ?: return null)
        }
    }

    /** Returns download progress 0.0..1.0, or null if row not found. */
    fun progress(downloadId: Long): Float? {
        dm.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
            if (c == null || !c.moveToFirst()) return null
            val totalCol = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            // The total is -1 while the size is still unknown, so progress stays 0 until it is
            // known.
            val total = if (totalCol >= 0) c.getLong(totalCol) else -1L
            val soFarCol = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val soFar = if (soFarCol >= 0) c.getLong(soFarCol) else 0L
            // For example, 512 of 2048 bytes gives 0.25.
            return if (total > 0) (soFar.toFloat() / total).coerceIn(0f, 1f) else 0f
        }
    }

    fun verifySha256(file: File, expectedHex: String): Boolean {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads in 8 KB chunks so the whole APK is never held in memory.
        file.inputStream().use { ins ->
            val buf = ByteArray(8192)
            var n: Int
            while (ins.read(buf).also { n = it } > 0) {
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lower-case hex digits, giving 64 characters, and the comparison
        // ignores case.
        val actual = md.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expectedHex, ignoreCase = true)
    }

    fun install(file: File) {
        // The authority must match a FileProvider declared as packageName plus ".fileprovider". A
        // content URI is needed because file URIs cannot be passed to other apps from API 24 on.
        val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required because ctx is the application context, not an Activity. The
            // read grant lets the installer open the content URI.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        ctx.startActivity(intent)
    }

    /**
     * Reports whether the user has allowed this app to install unknown apps.
     */
    fun canRequestInstalls(): Boolean = ctx.packageManager.canRequestPackageInstalls()
}
