// Stand-in for the app's backend API at Config.apiBase (the calls ApiClient and AppUpdateChecker
// make) and for the object storage its presigned URLs point at: events of the signed-in user, an
// event's photos by page, get-upload-url, the presigned PUT, confirm-upload, register-push and
// camera-app-version. Uploaded bytes are kept in memory and served at the photos' thumbUrl/fullUrl.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

internal object PhotographerApi {
    const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
    private const val URL_TTL_SEC = 900L
    private const val DEFAULT_PAGE_SIZE = 60
    private const val MAX_PAGE_SIZE = 100

    /** The types accepted for upload, by file extension. */
    private val TYPES = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "heic" to "image/heic", "heif" to "image/heif", "webp" to "image/webp",
    )
    private val random = SecureRandom()
    private val eventPhotos = Regex("/api/photographer/events/([^/]+)/photos")
    private val storage = Regex("/storage/([^/]+)")
    private val files = Regex("/files/([^/]+)/(thumb|full)")

    fun handle(s: BackendState, call: Call): Reply {
        val path = call.path
        when {
            call.method == "GET" && path == "/api/camera-app-version" -> return appVersion(s, call)
            call.method == "PUT" && storage.matches(path) -> return storeUpload(s, call, storage.matchEntire(path)!!.groupValues[1])
            call.method == "GET" && files.matches(path) -> return file(s, files.matchEntire(path)!!.groupValues[1])
            !path.startsWith("/api/photographer/") -> return apiError(404, "not_found", "No such endpoint")
        }
        val email = SignInStandIn.bearerUser(s, call)
            ?: return apiError(401, "unauthorized", "Missing or invalid bearer token")
        return when {
            call.method == "GET" && path == "/api/photographer/events" -> events(s, email)
            call.method == "GET" && eventPhotos.matches(path) -> photos(s, call, email, eventPhotos.matchEntire(path)!!.groupValues[1])
            call.method == "POST" && path == "/api/photographer/get-upload-url" -> uploadUrl(s, call, email)
            call.method == "POST" && path == "/api/photographer/confirm-upload" -> confirm(s, call, email)
            call.method == "POST" && path == "/api/photographer/register-push" -> registerPush(s, call, email)
            else -> apiError(404, "not_found", "No such endpoint")
        }
    }

    private fun events(s: BackendState, email: String): Reply =
        jsonReply(200, buildJsonArray {
            s.events.values.filter { it.owner == email }.forEach { e ->
                add(buildJsonObject {
                    put("id", e.id)
                    put("name", e.name)
                    put("slug", e.slug)
                    put("status", e.status)
                    put("is_active", e.isActive)
                    put("tier", e.tier)
                    put("event_date", e.eventDate.toString())
                    put("expires_at", e.expiresAt.toString())
                    put("photo_limit", e.photoLimit)
                    put("photos_used", s.landed(e.id).size)
                })
            }
        })

    private fun photos(s: BackendState, call: Call, email: String, eventId: String): Reply {
        if (s.events[eventId]?.owner != email) return apiError(404, "event_unavailable", "Event not found")
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = call.query["pageSize"]?.toIntOrNull()?.coerceIn(1, MAX_PAGE_SIZE) ?: DEFAULT_PAGE_SIZE
        val all = s.landed(eventId)
        val from = ((page - 1).toLong() * pageSize).coerceAtMost(all.size.toLong()).toInt()
        return jsonReply(200, buildJsonObject {
            put("success", true)
            put("photos", buildJsonArray {
                all.subList(from, minOf(all.size, from + pageSize)).forEach { p ->
                    add(buildJsonObject {
                        put("id", p.id)
                        put("filename", p.filename)
                        put("status", p.status)
                        put("uploadedAt", p.confirmedAt.toString())
                        put("thumbUrl", "${call.base}/files/${p.id}/thumb")
                        put("fullUrl", "${call.base}/files/${p.id}/full")
                        put("contentHash", p.sha256)
                    })
                }
            })
            put("total", all.size)
            put("processing", all.count { it.status == "processing" })
            put("page", page)
            put("pageSize", pageSize)
            put("hasMore", from + pageSize < all.size)
        })
    }

    /** Reserves a photo and hands out a presigned PUT URL on this server, or refuses. */
    private fun uploadUrl(s: BackendState, call: Call, email: String): Reply {
        val body = call.jsonBody() ?: return apiError(400, "invalid_file", "Body is not a JSON object")
        val eventId = body.str("eventId").orEmpty()
        val filename = body.str("filename").orEmpty().substringAfterLast('/')
        val contentType = body.str("contentType").orEmpty().substringBefore(';').trim().lowercase()
        val size = body.long("fileSizeBytes") ?: 0L
        val event = s.events[eventId]?.takeIf { it.owner == email }
            ?: return apiError(404, "event_unavailable", "Event not found")
        refusal(event)?.let { return it }
        when {
            filename.isBlank() || size <= 0 -> return apiError(400, "invalid_file", "filename and fileSizeBytes are required")
            size > MAX_UPLOAD_BYTES -> return apiError(413, "file_too_large", "File exceeds $MAX_UPLOAD_BYTES bytes")
            contentType !in TYPES.values -> return apiError(415, "unsupported_file_type", "Unsupported type $contentType")
            // A name without a known extension (a picked photo's, a .jfif) is taken as the type sent.
            TYPES[filename.substringAfterLast('.', "").lowercase()].let { it != null && it != contentType } ->
                return apiError(400, "content_type_mismatch", "$filename is not $contentType")
        }
        val landed = s.landed(event.id)
        body.str("contentHash")?.lowercase()?.let { hash -> landed.firstOrNull { it.sha256 == hash } }?.let { dup ->
            return jsonReply(200, buildJsonObject {
                put("photoId", dup.id)
                put("storagePath", dup.storagePath)
                put("uploadSource", "r2")
                put("isDuplicate", true)
                put("filename", dup.filename)
            })
        }
        if (landed.size >= event.photoLimit) return apiError(403, "limit_exceeded", "Event photo limit reached")
        val id = UUID.randomUUID().toString()
        val photo = Photo(
            id = id, eventId = event.id, filename = filename, contentType = contentType, sizeBytes = size,
            storagePath = "events/${event.id}/$id/$filename",
            signature = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes)),
            urlExpiresAt = Instant.now().plusSeconds(URL_TTL_SEC),
        )
        s.photos[id] = photo
        return jsonReply(200, buildJsonObject {
            // The signature in this URL is only a random value kept on the photo and compared as
            // it stands in storeUpload, unlike a presigned URL of S3-style storage such as R2,
            // whose query carries an HMAC signature that the storage checks against the request.
            put("signedUrl", "${call.base}/storage/$id?expires=${photo.urlExpiresAt.epochSecond}&signature=${photo.signature}")
            put("storagePath", photo.storagePath)
            put("photoId", id)
            put("uploadSource", "r2")
            put("isDuplicate", false)
            put("filename", filename)
        })
    }

    /**
     * Why [event] takes no uploads now, or null: an ended or expired event is inactive, one not
     * yet switched on is not activated.
     */
    private fun refusal(event: Event): Reply? = when {
        event.status != "active" || event.expiresAt.isBefore(Instant.now()) ->
            apiError(403, "inactive", "Event is not accepting uploads")
        !event.isActive -> apiError(403, "not_activated", "Event is not activated yet")
        else -> null
    }

    /** The presigned PUT: stores exactly the reserved number of bytes. */
    private fun storeUpload(s: BackendState, call: Call, photoId: String): Reply {
        val photo = s.photos[photoId]
        if (photo == null || call.query["signature"] != photo.signature) return storageError(403, "SignatureDoesNotMatch")
        if (photo.urlExpiresAt.isBefore(Instant.now())) return storageError(403, "Request has expired")
        if (photo.confirmedAt != null) return storageError(403, "Object is already confirmed")
        val length = call.header("Content-Length")?.toLongOrNull() ?: return storageError(411, "Content-Length is required")
        if (length != photo.sizeBytes) return storageError(400, "Content-Length $length does not match the reserved ${photo.sizeBytes}")
        val bytes = call.body
        if (bytes.size.toLong() != length) return storageError(400, "Body ended after ${bytes.size} of $length bytes")
        photo.bytes = bytes
        photo.sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The ETag here is the SHA-256 hex of the body, whereas S3-style storage gives a single
        // PUT the MD5 of its body as its ETag.
        return Reply(200, headers = mapOf("ETag" to "\"${photo.sha256}\""))
    }

    private fun confirm(s: BackendState, call: Call, email: String): Reply {
        val body = call.jsonBody() ?: return apiError(400, "invalid", "Body is not a JSON object")
        val photo = s.photos[body.str("photoId").orEmpty()]
        if (photo == null || photo.eventId != body.str("eventId") || photo.storagePath != body.str("storagePath")) {
            return apiError(422, "unreserved", "No upload was reserved for this photo")
        }
        val event = s.events.getValue(photo.eventId)
        if (event.owner != email || refusal(event) != null) return apiError(422, "event_unavailable", "Event is not accepting uploads")
        if (photo.confirmedAt == null) {
            val bytes = photo.bytes ?: return if (photo.urlExpiresAt.isBefore(Instant.now())) {
                apiError(422, "expired", "The reservation expired before the upload")
            } else {
                apiError(422, "object_missing", "Nothing was uploaded for this photo")
            }
            val hash = body.str("contentHash")?.lowercase()
            if (body.long("fileSizeBytes") != bytes.size.toLong() || (hash != null && hash != photo.sha256)) {
                return apiError(422, "invalid", "Upload does not match its size or content hash")
            }
            if (s.landed(event.id).size >= event.photoLimit) return apiError(422, "limit_exceeded", "Event photo limit reached")
            photo.filename = body.str("originalFilename")?.takeIf { it.isNotBlank() } ?: photo.filename
            photo.confirmedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
            // No processing step here: the stored bytes are served as they are.
            photo.status = "ready"
        }
        return jsonReply(200, buildJsonObject {
            put("success", true)
            put("photoId", photo.id)
            put("queued", true)
        })
    }

    /** Body {"token": "..."}; a token moves to the user who registered it last. */
    private fun registerPush(s: BackendState, call: Call, email: String): Reply {
        val token = call.jsonBody()?.str("token")?.takeIf { it.isNotBlank() }
            ?: return apiError(400, "invalid", "token is required")
        s.pushTokens.values.forEach { it.remove(token) }
        s.pushTokens.getOrPut(email) { LinkedHashSet() }.add(token)
        return jsonReply(200, buildJsonObject { put("success", true) })
    }

    private fun appVersion(s: BackendState, call: Call): Reply =
        jsonReply(200, buildJsonObject {
            put("latestVersionCode", s.latestVersion)
            put("minimumVersionCode", s.minimumVersion)
            put("latestVersionName", "1.${s.latestVersion}")
            put("downloadUrl", "${call.base}/download/camera-app-${s.latestVersion}.apk")
        })

    /** The stored bytes of a landed photo; the stand-in makes no smaller thumbnail. */
    private fun file(s: BackendState, photoId: String): Reply {
        val photo = s.photos[photoId]?.takeIf { it.confirmedAt != null } ?: return storageError(404, "NoSuchKey")
        return Reply(200, photo.bytes!!, photo.contentType)
    }

    /**
     * Storage errors here are plain text, while S3-style storage answers with an XML error
     * document that holds a code and a message.
     */
    private fun storageError(status: Int, message: String) = Reply(status, message.toByteArray(), "text/plain; charset=utf-8")

    private fun JsonObject.long(key: String): Long? = runCatching { this[key]?.jsonPrimitive?.longOrNull }.getOrNull()
}
