/*
 * Runs a three-step network check (latency, then download, then upload) in order on the IO
 * dispatcher, writing each result and a stage message into Compose state the UI observes. measure
 * first resets the results to a dash and keeps busyState true for the whole run. One OkHttpClient
 * serves all three steps.
 */
package ru.norlatra.android

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

private class SpeedTestCoroutine(
    private val busyState: MutableState<Boolean>,
    private val pingState: MutableState<String>,
    private val downloadState: MutableState<String>,
    private val uploadState: MutableState<String>,
    private val stageState: MutableState<String>,
) {
    suspend fun measure() {
        // Busy is raised before anything else and lowered in finally, so it returns to false after
        // success, failure or cancellation alike.
        busyState.value = true
        pingState.value = "—"
        downloadState.value = "—"
        uploadState.value = "—"
        try {
            // The 25-second call timeout bounds each request through this client, so a stalled
            // step ends in the catch branch rather than hanging.
            val client = OkHttpClient.Builder()
                .callTimeout(25, TimeUnit.SECONDS)
                .build()
            stageState.value = "Проверяем отклик"
            val rtt = withContext(Dispatchers.IO) { measureLatency(client) }
            // Latency is shown without decimals, e.g. 42.6 becomes "43".
            pingState.value = String.format("%.0f", rtt)
            stageState.value = "Измеряем загрузку"
            downloadState.value = withContext(Dispatchers.IO) { measureDownloadSpeed(client) }
            stageState.value = "Измеряем отдачу"
            uploadState.value = withContext(Dispatchers.IO) { measureUploadSpeed(client) }
            stageState.value = "Проверка завершена"
        } catch (e: Exception) {
            // Cancellation must propagate instead of being reported as a failed test
            if (e is CancellationException) throw e
            // Results measured before the failure stay displayed, and steps not reached keep their
            // dash.
            stageState.value = "Не удалось завершить проверку. Попробуйте позже."
        } finally {
            busyState.value = false
        }
    }
}
