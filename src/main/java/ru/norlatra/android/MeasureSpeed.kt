package ru.norlatra.android

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Ping in milliseconds, then the download speed, or the upload speed with [uploadTest], in
 * megabits per second; "—" for both when the server cannot be reached.
 */
suspend fun measureSpeed(uploadTest: Boolean = false): Pair<String, String> = withContext(Dispatchers.IO) {
    // A fresh client for each measurement. The 25-second call timeout bounds the whole exchange,
    // body included.
    val client = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()
    try {
        // "%.0f" rounds the ping to whole milliseconds, e.g. 23.6 becomes "24". Only IOException
        // turns into dashes; other errors propagate.
        String.format("%.0f", measureLatency(client)) to if (uploadTest) measureUploadSpeed(client) else measureDownloadSpeed(client)
    } catch (e: IOException) {
        "—" to "—"
    }
}
