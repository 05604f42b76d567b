/*
 * Estimates latency by timing three sequential zero-byte downloads from Cloudflare's speed service
 * and averaging the results.
 */
package ru.norlatra.android

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

// Average round-trip time of three empty requests, in milliseconds
suspend fun measureLatency(client: OkHttpClient): Double {
    return (1..3).map {
        val request = Request.Builder().url("https://speed.cloudflare.com/__down?bytes=0").build()
        val start = System.nanoTime()
        // Reading the body keeps the whole exchange inside the timed span, and a failed status
        // throws, which ends the whole measurement.
        client.newCall(request).execute().use { response -> if (!response.isSuccessful) throw IOException(); response.body?.bytes() }
        (System.nanoTime() - start) / 1_000_000.0
    }.average()
}
