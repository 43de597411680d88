// Stand-in for the app's backend API (Config.apiBase) and its sign-in service (Config.supabaseUrl):
// one HTTP server on 127.0.0.1 at the port in system property backend.port (default 18088). Tests
// start it in-process; `main` starts it alone for the README's start command. The sign-in part is
// in SignInStandIn.kt, the photographer API and the presigned storage in PhotographerApi.kt, the
// data in BackendState.kt (seeded from seed.json).
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.Executors

object BackendStandIn {
    /** One photo as the stand-in holds it once it landed in its event. */
    class StoredPhoto(
        val id: String,
        val filename: String,
        val contentType: String,
        val contentHash: String,
        val bytes: ByteArray,
    )

    /**
     * Robolectric loads this object once per sandbox class loader, so one JVM may hold several
     * copies. The serving one is kept in the JVM-wide system properties: a copy that finds another
     * copy's server there stops it and serves its own data instead.
     */
    private const val SERVER_KEY = "stubs.backend.server"

    val port: Int get() = Integer.getInteger("backend.port", 18088)

    private var server: HttpServer? = null

    @Volatile
    internal var state = BackendState(BackendState.loadSeed(), Instant.now())
        private set

    fun ensureStarted() {
        val props = System.getProperties()
        synchronized(props) {
            val running = props[SERVER_KEY]
            if (running != null && running === server) return
            (running as? HttpServer)?.stop(0)
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            s.createContext("/") { ex -> serve(ex) }
            s.start()
            server = s
            props[SERVER_KEY] = s
        }
    }

    /** Stops serving, as if the backend were out of reach; [ensureStarted] serves again. */
    fun stop() {
        val props = System.getProperties()
        synchronized(props) {
            (props.remove(SERVER_KEY) as? HttpServer)?.stop(0)
            server = null
        }
    }

    /** Data back to the seed: uploads, sessions, codes and push tokens are dropped. */
    fun reset() {
        state = BackendState(BackendState.loadSeed(), Instant.now())
    }

    fun setAppVersion(latest: Int, minimum: Int) {
        val s = state
        synchronized(s) {
            s.latestVersion = latest
            s.minimumVersion = minimum
        }
    }

    /** The photos that landed in [eventId] (PUT and confirmed), newest first. */
    fun photos(eventId: String): List<StoredPhoto> {
        val s = state
        return synchronized(s) {
            s.landed(eventId).map { StoredPhoto(it.id, it.filename, it.contentType, it.sha256!!, it.bytes!!) }
        }
    }

    /** The push tokens registered for [email], in the order they were registered. */
    fun pushTokens(email: String): List<String> {
        val s = state
        return synchronized(s) { s.pushTokens[email.lowercase()]?.toList().orEmpty() }
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            // The body is read before the lock is taken, so a slow upload holds up no other call.
            val call = Call(ex)
            val s = state
            // One lock over all data: requests are few and small, so they simply take turns.
            synchronized(s) {
                when {
                    call.path.startsWith("/auth/v1/") -> SignInStandIn.handle(s, call)
                    else -> PhotographerApi.handle(s, call)
                }
            }
        } catch (t: Throwable) {
            jsonReply(500, buildJsonObject { put("error", "stand-in failure: $t") })
        }
        ex.use {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            if (reply.type != null) ex.responseHeaders.set("Content-Type", reply.type)
            val noBody = reply.body.isEmpty()
            ex.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
            if (!noBody) ex.responseBody.write(reply.body)
        }
    }
}

/** Starts the stand-in alone and serves until the process is stopped. */
fun main() {
    BackendStandIn.ensureStarted()
    println("backend stand-in serving on http://127.0.0.1:${BackendStandIn.port} (seed: stubs/backend/seed.json)")
    Thread.currentThread().join()
}

/** One request as the handlers read it. */
internal class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore('=').decoded() to kv.substringAfter('=', "").decoded() }

    /** At most one byte more than the largest upload, so an oversized PUT is seen and refused. */
    val body: ByteArray = ex.requestBody.readNBytes(PhotographerApi.MAX_UPLOAD_BYTES.toInt() + 1)

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** Where the client reached this server, so the URLs handed out point back at it. */
    val base: String get() = "http://" + (header("Host") ?: "127.0.0.1:${BackendStandIn.port}")

    /** The body as a JSON object, or null when it is not one. */
    fun jsonBody(): JsonObject? =
        runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull()

    private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
}

internal class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

internal fun jsonReply(status: Int, body: JsonElement) =
    Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")

/** The API's error shape: a message and a machine code (what ConfirmParser.extractErrorCode reads). */
internal fun apiError(status: Int, code: String, message: String) =
    jsonReply(status, buildJsonObject {
        put("success", false)
        put("error", message)
        put("code", code)
    })
