/*
 * Wraps a blocking HTTP client for a JSON catalog service in suspend functions that move the work
 * onto Dispatchers.IO. Each public call builds a path, sends it through request (GET) or postJson
 * (POST), and both hand the connection to executeHttp. executeHttp reads the body and turns status
 * codes and I/O exceptions into a CatalogApiException inside a Result. Bodies are then parsed
 * inside mapCatching, so JSON errors also come back as failures rather than being thrown. The only
 * state shared between calls is baseUrl.
 */
package com.landario.hub.data.api

import com.landario.hub.data.model.CatalogSnapshot
import com.landario.hub.data.model.PagedResult
import com.landario.hub.data.model.Pagination
import com.landario.hub.data.model.ResolveResult
import com.landario.hub.data.model.RevisionInfo
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Paths always start with "/" and are appended as-is, so a baseUrl ending in a slash gives a
 * double slash.
 */
class CatalogApi(private val baseUrl: String) {

    /**
     * Both values are in milliseconds and are set on every connection.
     */
    companion object {
        const val DEFAULT_TIMEOUT_MS = 8000
        const val CONNECT_TIMEOUT_MS = 5000
    }

    private fun request(path: String): Result<String> {
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = DEFAULT_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
        }

        return executeHttp(connection)
    }

    private fun postJson(path: String, payload: Map<String, Any>): Result<String> {
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = DEFAULT_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            // use closes the writer, which flushes the body before executeHttp reads responseCode.
            // A write failure returns early without going through the status mapping.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(JSONObject(payload).toString())
            }
        } catch (e: Exception) {
            return Result.failure(
                CatalogApiException(CatalogApiError.NETWORK_UNAVAILABLE, "Không thể gửi yêu cầu tới server: ${e.message}", e)
            )
        }

        return executeHttp(connection)
    }

    private fun executeHttp(connection: HttpURLConnection): Result<String> {
        return try {
            // Reading responseCode sends the request, so timeouts and connection errors are thrown
            // here and handled by the catches below.
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null, for example when there is no error body. In that case
                // body falls back to "".
                connection.errorStream
            }
            val body = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() }
            } ?: ""
            // 404 is matched before the 400..499 range, so it maps to NOT_FOUND rather than
            // CLIENT_ERROR. Codes outside 200..599, such as 304, map to NETWORK_UNAVAILABLE.
            when (code) {
                in 200..299 -> Result.success(body)
                404 -> Result.failure(CatalogApiException(CatalogApiError.NOT_FOUND, "Không tìm thấy", httpStatus = code))
                in 500..599 -> Result.failure(
                    CatalogApiException(CatalogApiError.SERVER_ERROR, "Server đang bận (HTTP $code)", httpStatus = code)
                )
                in 400..499 -> Result.failure(
                    CatalogApiException(CatalogApiError.CLIENT_ERROR, "Yêu cầu không hợp lệ (HTTP $code)", httpStatus = code)
                )
                else -> Result.failure(
                    CatalogApiException(CatalogApiError.NETWORK_UNAVAILABLE, "HTTP $code", httpStatus = code)
                )
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException, UnknownHostException and ConnectException are all subclasses
            // of IOException. They must stay ahead of the generic IOException catch or it would
            // swallow them.
            Result.failure(CatalogApiException(CatalogApiError.NETWORK_UNAVAILABLE, "Quá thời gian chờ server", e))
        } catch (e: UnknownHostException) {
            Result.failure(
                CatalogApiException(CatalogApiError.NETWORK_UNAVAILABLE, "Không thể phân giải máy chủ (kiểm tra mạng)", e)
            )
        } catch (e: ConnectException) {
            // A refused connection is the only case mapped to SERVER_UNREACHABLE. Other transport
            // errors map to NETWORK_UNAVAILABLE.
            Result.failure(
                CatalogApiException(CatalogApiError.SERVER_UNREACHABLE, "Không kết nối được tới server", e)
            )
        } catch (e: IOException) {
            Result.failure(
                CatalogApiException(CatalogApiError.NETWORK_UNAVAILABLE, "Lỗi mạng: ${e.message ?: "không rõ"}", e)
            )
        } finally {
            // Runs whether the status was mapped or an exception was caught.
            connection.disconnect()
        }
    }

    suspend fun getRevision(): Result<RevisionInfo> = withContext(Dispatchers.IO) {
        request("/catalog/revision").mapCatching { RevisionInfo.fromJson(JSONObject(it)) }
    }

    suspend fun getSnapshot(): Result<CatalogSnapshot> = withContext(Dispatchers.IO) {
        request("/catalog/snapshot").mapCatching { body -> CatalogSnapshot.fromJson(JSONObject(body)) }
    }

    /**
     * A 2xx response with a blank body gives success(null). A 404 is still a failure.
     */
    suspend fun getSnapshotAt(version: Int): Result<CatalogSnapshot?> = withContext(Dispatchers.IO) {
        request("/catalog/snapshot/$version").mapCatching { body ->
            if (body.isBlank()) null else CatalogSnapshot.fromJson(JSONObject(body))
        }
    }

    suspend fun getPublicKey(): Result<String> = withContext(Dispatchers.IO) {
        request("/catalog/snapshot/public-key").mapCatching { body ->
            val json = JSONObject(body)
            // getString throws if the key is missing, and mapCatching turns that into a failure.
            json.getString("publicKeyPem")
        }
    }

    suspend fun listItems(
        page: Int = 1,
        pageSize: Int = 20,
        type: String? = null,
        state: String = "published",
        category: String? = null
    ): Result<PagedResult<JSONObject>> = withContext(Dispatchers.IO) {
        val queryParams = buildString {
            // page, pageSize and state are not encoded; only type and category are. For example,
            // page=2 with type "video clip" gives
            // "?page=2&pageSize=20&state=published&type=video+clip".
            append("?page=$page&pageSize=$pageSize&state=$state")
            if (type != null) {
                append("&type=${URLEncoder.encode(type, "UTF-8")}")
            }
            if (category != null) {
                append("&category=${URLEncoder.encode(category, "UTF-8")}")
            }
        }

        request("/catalog/items$queryParams").mapCatching { body ->
            val json = JSONObject(body)
            val dataArray = json.getJSONArray("data")
            // Builds a Kotlin list from the array, and a non-object element makes the whole call
            // fail.
            val items = (0 until dataArray.length()).map { i ->
                dataArray.getJSONObject(i)
            }
            val pagination = Pagination.fromJson(json.getJSONObject("pagination"))
            PagedResult(items, pagination)
        }
    }

    suspend fun getItem(id: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        // The id is encoded so it stays a single path segment, for example "a/b" becomes "a%2Fb".
        request("/catalog/items/${URLEncoder.encode(id, "UTF-8")}").mapCatching { body ->
            JSONObject(body).getJSONObject("data")
        }
    }

    suspend fun resolveContent(payload: Map<String, Any>): Result<ResolveResult> = withContext(Dispatchers.IO) {
        // The payload map is serialized with JSONObject(Map), so its values must be types that
        // JSONObject can wrap.
        postJson("/catalog/items/resolve", payload).mapCatching { body ->
            ResolveResult.fromJson(JSONObject(body))
        }
    }
}
