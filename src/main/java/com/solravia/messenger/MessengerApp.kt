package com.solravia.messenger

import android.app.Application
import android.os.Build
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import dagger.hilt.android.HiltAndroidApp
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@HiltAndroidApp
class MessengerApp : Hilt_MessengerApp(), ImageLoaderFactory {
    @Inject lateinit var imageLoader: ImageLoader

    override fun newImageLoader(): ImageLoader = imageLoader

    override fun onCreate() {
        // Hilt fills imageLoader here, before Coil can ask for it.
        super.onCreate()
        installCrashHandler()
    }

    /** Logs and reports uncaught exceptions, then hands them on to the previous handler. */
    private fun installCrashHandler() {
        // Read before replacing, so the crash can still be passed on to the earlier handler.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val text =
                    "thread=${thread.name} model=${Build.MODEL} " +
                        "sdk=${Build.VERSION.SDK_INT} app=${BuildConfig.VERSION_NAME}/${BuildConfig.VERSION_CODE}" +
                        "\n\n${sw}"
                Log.e("MessengerCrash", text)
                // A failed upload is swallowed here, after the log line is already written. It runs
                // on its own thread, since the platform refuses network calls on the main thread.
                thread {
                    runCatching {
                        // The crashing thread waits for the upload; the 3-second call timeout caps
                        // that delay.
                        val cli = OkHttpClient.Builder()
                            .callTimeout(3, TimeUnit.SECONDS).build()
                        val req = Request.Builder()
                            .url(BuildConfig.API_BASE_URL.trimEnd('/') + "/crash")
                            .post(text.toRequestBody("text/plain".toMediaType())).build()
                        cli.newCall(req).execute().close()
                    }
                }.join()
            }
            // Outside runCatching, so it runs even if logging or reporting throws.
            prev?.uncaughtException(thread, throwable)
        }
    }
}
