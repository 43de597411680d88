// Stand-in data for the app's backend and sign-in service: the users, events and app version of
// seed.json, plus everything the requests build (sessions, sign-in codes, reserved and uploaded
// photos, push tokens). Kept in memory only; BackendStandIn.reset() builds it anew from the seed.
package stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

internal class User(
    val email: String,
    val password: String?,
    /** Set when the user's Google sign-in is refused: the error and its description. */
    val googleError: String?,
    val googleErrorDescription: String?,
)

internal class Event(
    val id: String,
    val owner: String,
    val name: String,
    val slug: String,
    val status: String,
    val isActive: Boolean,
    val tier: String,
    val eventDate: LocalDate,
    val expiresAt: Instant,
    val photoLimit: Int,
)

/** A reserved photo; it lands in the gallery once its bytes are PUT and the upload confirmed. */
internal class Photo(
    val id: String,
    val eventId: String,
    var filename: String,
    val contentType: String,
    val sizeBytes: Long,
    val storagePath: String,
    val signature: String,
    val urlExpiresAt: Instant,
) {
    var bytes: ByteArray? = null
    var sha256: String? = null
    var confirmedAt: Instant? = null
    var status: String = "reserved"
}

internal class Session(val email: String, val expiresAt: Instant)

internal class RefreshToken(val email: String) {
    var used = false
}

/** A code handed out by authorize, waiting to be exchanged with the PKCE verifier. */
internal class AuthCode(val email: String, val challenge: String, val expiresAt: Instant)

internal class BackendState(seed: JsonObject, now: Instant) {
    val users: Map<String, User>
    val events: Map<String, Event>
    val photos = LinkedHashMap<String, Photo>()
    val accessTokens = HashMap<String, Session>()
    val refreshTokens = HashMap<String, RefreshToken>()
    val authCodes = HashMap<String, AuthCode>()
    val pushTokens = LinkedHashMap<String, LinkedHashSet<String>>()
    var latestVersion: Int
    var minimumVersion: Int

    init {
        users = seed.getValue("users").jsonArray.map { it.jsonObject }.associate { u ->
            val google = u["google"]?.jsonObject
            val email = u.str("email")!!
            email.lowercase() to User(email, u.str("password"), google?.str("error"), google?.str("error_description"))
        }
        val today = now.atOffset(ZoneOffset.UTC).toLocalDate()
        events = seed.getValue("events").jsonArray.map { it.jsonObject }.associate { e ->
            e.str("id")!! to Event(
                id = e.str("id")!!,
                owner = e.str("owner")!!.lowercase(),
                name = e.str("name")!!,
                slug = e.str("slug")!!,
                status = e.str("status")!!,
                isActive = e["is_active"]!!.jsonPrimitive.booleanOrNull!!,
                tier = e.str("tier")!!,
                eventDate = today.plusDays(e.int("event_in_days").toLong()),
                expiresAt = now.plus(e.int("expires_in_days").toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS),
                photoLimit = e.int("photo_limit"),
            )
        }
        val version = seed.getValue("app_version").jsonObject
        latestVersion = version.int("latest")
        minimumVersion = version.int("minimum")
    }

    /** The photos of [eventId] that landed (PUT and confirmed), newest first. */
    fun landed(eventId: String): List<Photo> =
        photos.values.filter { it.eventId == eventId && it.confirmedAt != null }
            .sortedWith(compareByDescending<Photo> { it.confirmedAt }.thenByDescending { it.id })

    companion object {
        /**
         * seed.json sits beside this file in stubs/backend. Surefire runs in the project folder
         * (and names it in basedir), Maven's own JVM names it in maven.multiModuleProjectDirectory;
         * the class path is tried last.
         */
        fun loadSeed(): JsonObject {
            val roots = listOf("basedir", "maven.multiModuleProjectDirectory", "user.dir").mapNotNull(System::getProperty)
            val text = roots.map { File(it, "stubs/backend/seed.json") }.firstOrNull { it.isFile }?.readText()
                ?: BackendState::class.java.getResource("/stubs/backend/seed.json")?.readText()
                ?: error("stubs/backend/seed.json not found (run from the project folder)")
            return Json.parseToJsonElement(text).jsonObject
        }
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.int(key: String): Int = this[key]!!.jsonPrimitive.intOrNull!!
