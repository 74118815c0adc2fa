/*
 * Queues one file download with the system DownloadManager. CywNativePlugin builds the start
 * intent with newIntent, which carries url, extension and name as extras. onHandleIntent reads
 * them back, and startDownload saves the file under the app's external Downloads directory, using
 * name as the file name.
 */
package io.telraro.cywnativeplugin

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap

class DownloadFileService: IntentService("Download Service") {
    private val TAG = "DownloadFileService"
    /**
     * The intent and all three extras must be present, since any missing one makes a !! throw
     * before the download starts.
     */
    override fun onHandleIntent(intent: Intent?) {
        val url = intent!!.getStringExtra("url")
        val extension = intent.getStringExtra("extension")
        val name = intent.getStringExtra("name")
        startDownload(url!!, extension!!, name!!)
    }

    private fun startDownload(url: String, extension: String, name: String) {
        try {
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            // An unknown extension gives a null MIME type.
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(name)
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // Returns once queued; DownloadManager does the transfer and keeps its notification
            // after completion.
            manager.enqueue(request)
        } catch (e: Exception) {
            // Failures are only logged, and the Dart caller has already been answered with true.
            Log.d("ERROR!!!", e.toString())
        }
    }

    companion object {
        fun newIntent(context: Context, url: String?, extension: String?, name: String?): Intent {
            return Intent(context, DownloadFileService::class.java).putExtra("url", url).putExtra("extension", extension).putExtra("name", name)
        }
    }
}
