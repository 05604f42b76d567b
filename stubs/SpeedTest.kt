// Stand-in for the speed-test server (https://speed.cloudflare.com/), which can't be reached
// here: __down?bytes=N sends N bytes, __up takes the posted body.
package ru.norlatra.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object SpeedTest {
    fun answer(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
        "/__down" -> MockResponse().setBody(Buffer().write(ByteArray(request.requestUrl!!.queryParameter("bytes")?.toIntOrNull() ?: 0)))
        "/__up" -> MockResponse().setBody("""{"received":${request.bodySize}}""")
        else -> MockResponse().setResponseCode(404)
    }
}
