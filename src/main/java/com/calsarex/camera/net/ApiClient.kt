/*
 * Wraps the photographer HTTP API and signed-URL uploads, with every call sharing one JSON
 * configuration and one OkHttp client. The API calls build a URL from Config.apiBase, attach a
 * bearer token from AuthRepository, run on Dispatchers.IO, and either decode the response body or
 * throw. An upload takes three steps: getUploadUrl asks for a signed URL, the file is PUT to that
 * URL as bytes or as a stream, and confirmUpload reports it. Upload failures carry the HTTP
 * status, the server error code and the Retry-After delay in UploadHttpException, so callers can
 * decide whether to retry, and refreshAuth lets them force a new token first.
 */
package com.calsarex.camera.net

import com.calsarex.camera.Config
import com.calsarex.camera.auth.AuthRepository
import com.calsarex.camera.push.PushRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * HTTPS client for the photographer API. API calls authenticate with a bearer access
 * token (Authorization: Bearer). Serialization is kotlinx.json; transport is OkHttp.
 * Failures throw [IOException], or [UploadHttpException] with status and server error code.
 */
class ApiClient(private val auth: AuthRepository) : UploadApi {

    /**
     * One decoder for every response. ignoreUnknownKeys lets the server add fields without
     * breaking parsing. coerceInputValues turns a null or unknown value for a non-null property
     * that has a default into that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * A single client is shared so connections are pooled across calls. The write timeout, larger
     * than the read timeout, gives slow uploads of large bodies more time.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The path is appended as given, so it must begin with "/". For example, api("/api/x") yields
     * apiBase followed by "/api/x".
     */
    internal fun api(path: String) = "${Config.apiBase}$path"

    /**
     * This is evaluated while each request is built, so every call fetches its own token. A
     * missing token fails with "Not signed in" before any network traffic.
     */
    internal suspend fun bearer(): String =
        auth.freshAccessToken() ?: throw IOException("Not signed in")

    private fun extractErrorCode(body: String): String? = ConfirmParser.extractErrorCode(body)

    suspend fun listEvents(): List<EventDto> = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(api("/api/photographer/events"))
            .header("Authorization", "Bearer ${bearer()}")
            .get().build()
        // The whole body is read as a string before the status check, so the error message can
        // include the server's reply.
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("events ${resp.code}: $body")
            json.decodeFromString(ListSerializer(EventDto.serializer()), body)
        }
    }

    override suspend fun getUploadUrl(
        eventId: String,
        filename: String,
        contentType: String,
        size: Long,
        contentHash: String?,
    ): UploadUrlResponse = withContext(Dispatchers.IO) {
        // contentHash may be null and is serialized exactly as passed.
        val payload = json.encodeToString(
            UploadUrlRequest.serializer(),
            UploadUrlRequest(eventId, filename, contentType, size, contentHash),
        )
        val req = Request.Builder()
            .url(api("/api/photographer/get-upload-url"))
            .header("Authorization", "Bearer ${bearer()}")
            .post(payload.toRequestBody(jsonMedia)).build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The server's error code is pulled from the body, and the Retry-After header is
                // converted to milliseconds, so callers can tell retryable failures from final
                // ones.
                throw UploadHttpException(
                    code = resp.code, message = "get-upload-url ${resp.code}",
                    errorCode = extractErrorCode(body),
                    retryAfterMs = PollingPolicy.retryAfterMillis(resp.header("Retry-After")),
                )
            }
            json.decodeFromString(UploadUrlResponse.serializer(), body)
        }
    }

    override suspend fun confirmUpload(
        request: ConfirmUploadRequest,
    ): ConfirmUploadResult = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(ConfirmUploadRequest.serializer(), request)
        val req = Request.Builder()
            .url(api("/api/photographer/confirm-upload"))
            .header("Authorization", "Bearer ${bearer()}")
            .post(payload.toRequestBody(jsonMedia)).build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Retry-After is read for every status because both the Other and 422 branches pass it
            // on. The mapping is: Accepted returns success with the server's photoId, Unparseable
            // returns a failed result without throwing, RetryLater becomes a 503 with
            // "verify_unavailable", Redrive and Terminal become a 422 carrying their reason, and
            // Other keeps its original status and error code.
            val retryAfterMs = PollingPolicy.retryAfterMillis(resp.header("Retry-After"))
            // Status and body are classified by ConfirmParser.fromHttp.
            when (val parsed = ConfirmParser.fromHttp(resp.code, body, request.photoId, retryAfterMs)) {
                is ConfirmParse.Accepted -> ConfirmUploadResult(true, parsed.photoId)
                is ConfirmParse.Unparseable -> ConfirmUploadResult(false, null)
                is ConfirmParse.RetryLater -> throw UploadHttpException(503, "confirm-upload 503", "verify_unavailable", retryAfterMs = parsed.retryAfterMs)
                is ConfirmParse.Redrive, is ConfirmParse.Terminal -> throw UploadHttpException(422, "confirm-upload 422", when (parsed) { is ConfirmParse.Redrive -> parsed.reason; is ConfirmParse.Terminal -> parsed.reason; else -> null }, retryAfterMs)
                is ConfirmParse.Other -> throw UploadHttpException(parsed.status, "confirm-upload ${parsed.status}", parsed.errorCode, retryAfterMs)
            }
        }
    }

    /**
     * Not a suspend function, so it blocks the calling thread, and it adds no Authorization
     * header. The entire file must already be in memory as bytes.
     */
    @Throws(UploadHttpException::class)
    override fun putToSignedUrl(signedUrl: String, bytes: ByteArray, contentType: String) {
        val req = Request.Builder().url(signedUrl)
            .put(bytes.toRequestBody(contentType.toMediaType())).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw UploadHttpException(
                    code = resp.code, message = "R2 PUT ${resp.code}",
                    retryAfterMs = PollingPolicy.retryAfterMillis(resp.header("Retry-After")),
                )
            }
        }
    }

    /** Streams [input] straight to the signed URL and closes it; the content is not buffered in memory. */
    @Throws(UploadHttpException::class)
    override fun putStreamToSignedUrl(signedUrl: String, input: InputStream, sizeBytes: Long, contentType: String) {
        // The declared length is sizeBytes, not a count taken from the stream, and writeTo closes
        // input once it has copied it.
        val body = object : RequestBody() {
            override fun contentLength(): Long = sizeBytes
            override fun contentType() = contentType.toMediaType()
            override fun writeTo(sink: BufferedSink) { input.use { sink.writeAll(it.source()) } }
        }
        val req = Request.Builder().url(signedUrl).put(body).build()
        // Closed here too, for a call that fails before the body is written.
        input.use { http.newCall(req).execute() }.use { resp ->
            if (!resp.isSuccessful) throw UploadHttpException(resp.code, "R2 PUT ${resp.code}",
                retryAfterMs = PollingPolicy.retryAfterMillis(resp.header("Retry-After")))
        }
    }

    /**
     * Returns true only when forceRefresh produced a non-null token.
     */
    override suspend fun refreshAuth(): Boolean = auth.forceRefresh() != null

    /** Fetches one page of an event's photos. */
    suspend fun eventPhotos(eventId: String, page: Int = 1, pageSize: Int = 60): GalleryPageDto =
        withContext(Dispatchers.IO) {
            // eventId, page and pageSize are placed into the URL as given; by default this
            // requests page 1 with 60 photos.
            val req = Request.Builder()
                .url(api("/api/photographer/events/$eventId/photos?page=$page&pageSize=$pageSize"))
                .header("Authorization", "Bearer ${bearer()}").get().build()
            http.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Unlike listEvents, the error message leaves out the response body.
                if (!resp.isSuccessful) throw IOException("event photos ${resp.code}")
                json.decodeFromString(GalleryPageDto.serializer(), body)
            }
        }

    /** Registers this device's FCM token with the server; returns whether the call succeeded. */
    suspend fun registerPushToken(fcmToken: String): Boolean = withContext(Dispatchers.IO) {
        // The JSON body is built by PushRegistration.
        val body = PushRegistration.registerBody(fcmToken)
        val req = Request.Builder()
            .url(api("/api/photographer/register-push"))
            .header("Authorization", "Bearer ${bearer()}")
            .post(body.toRequestBody(jsonMedia)).build()
        // A non-2xx status returns false, but a missing token or a network failure still throws.
        http.newCall(req).execute().use { resp -> resp.isSuccessful }
    }
}
