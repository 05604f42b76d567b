/*
 * Times a five-million-byte download from Cloudflare's speed service and returns the rate in
 * megabits per second as formatted text.
 */
package ru.norlatra.android

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

suspend fun measureDownloadSpeed(client: OkHttpClient): String {
    val request = Request.Builder().url("https://speed.cloudflare.com/__down?bytes=5000000").build()
    val start = System.nanoTime()
    val size = client.newCall(request).execute().use { response -> if (!response.isSuccessful) throw IOException(); response.body!!.bytes().size }
    // For example, 5,000,000 bytes in 2.0 s gives 40,000,000 bits, which formats as "20.0".
    val seconds = (System.nanoTime() - start) / 1_000_000_000.0
    // Megabits per second
    return "%.1f".format(size * 8.0 / seconds / 1_000_000.0)
}
