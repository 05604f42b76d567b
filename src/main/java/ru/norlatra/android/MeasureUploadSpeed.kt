/*
 * Times a POST of two million zero bytes to Cloudflare's upload endpoint and returns megabits per
 * second as formatted text.
 */
package ru.norlatra.android

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

suspend fun measureUploadSpeed(client: OkHttpClient): String {
    val payload = ByteArray(2_000_000)
    val request = Request.Builder().url("https://speed.cloudflare.com/__up").post(payload.toRequestBody()).build()
    val start = System.nanoTime()
    client.newCall(request).execute().use { response -> if (!response.isSuccessful) throw IOException(); response.body?.close() }
    // The clock stops only after the response arrives, so 2,000,000 bytes in 1.6 s gives "10.0".
    val seconds = (System.nanoTime() - start) / 1_000_000_000.0
    // Megabits per second
    return "%.1f".format(payload.size * 8.0 / seconds / 1_000_000.0)
}
