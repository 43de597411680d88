// Plain stand-in for the sign-in service at Config.supabaseUrl (the calls AuthRepository makes):
// GET /auth/v1/authorize, which skips the provider's pages and redirects straight back to
// redirect_to with a code (or with error/error_description where the seed refuses the user), and
// POST /auth/v1/token with the grants password, refresh_token and pkce. Users come from seed.json.
package stubs.backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

internal object SignInStandIn {
    private const val ACCESS_TTL_SEC = 3600L
    private const val CODE_TTL_SEC = 300L
    private val random = SecureRandom()

    fun handle(s: BackendState, call: Call): Reply = when {
        call.method == "GET" && call.path == "/auth/v1/authorize" -> authorize(s, call)
        call.method == "POST" && call.path == "/auth/v1/token" -> token(s, call)
        else -> authError(404, "not_found", "No such sign-in endpoint")
    }

    /**
     * Signs in the Google account named by login_hint, or else the seed's first user (this
     * stand-in has no account chooser).
     */
    private fun authorize(s: BackendState, call: Call): Reply {
        val q = call.query
        val redirect = q["redirect_to"]?.takeIf { it.isNotBlank() }
            ?: return authError(400, "invalid_request", "redirect_to is required")
        if (q["provider"] != "google") return authError(400, "validation_failed", "Unsupported provider: ${q["provider"]}")
        val challenge = q["code_challenge"]?.takeIf { it.isNotBlank() }
        if (challenge == null || !q["code_challenge_method"].equals("s256", ignoreCase = true)) {
            return authError(400, "validation_failed", "code_challenge with code_challenge_method s256 is required")
        }
        val user = q["login_hint"]?.let { s.users[it.lowercase()] } ?: s.users.values.first()
        val params = if (user.googleError != null) {
            listOf("error" to user.googleError, "error_description" to user.googleErrorDescription.orEmpty())
        } else {
            val code = randomToken()
            s.authCodes[code] = AuthCode(user.email, challenge, Instant.now().plusSeconds(CODE_TTL_SEC))
            listOf("code" to code)
        }
        val sep = if ('?' in redirect) "&" else "?"
        val location = redirect + sep + params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        return Reply(302, headers = mapOf("Location" to location))
    }

    private fun token(s: BackendState, call: Call): Reply {
        if (call.header("apikey").isNullOrBlank()) return authError(401, "unauthorized", "No API key found in request")
        val body = call.jsonBody() ?: return authError(400, "invalid_request", "Could not read the request body as JSON")
        val email = when (call.query["grant_type"]) {
            "password" -> {
                val user = body.str("email")?.let { s.users[it.lowercase()] }
                if (user?.password == null || user.password != body.str("password")) {
                    return authError(400, "invalid_grant", "Invalid login credentials")
                }
                user.email
            }
            "refresh_token" -> {
                val rt = body.str("refresh_token")?.let { s.refreshTokens[it] }
                    ?: return authError(400, "invalid_grant", "Invalid Refresh Token: Refresh Token Not Found")
                if (rt.used) return authError(400, "invalid_grant", "Invalid Refresh Token: Already Used")
                rt.used = true
                rt.email
            }
            "pkce" -> {
                // A code is spent by its first exchange, whether or not the verifier matches.
                val code = body.str("auth_code")?.let { s.authCodes.remove(it) }
                if (code == null || code.expiresAt.isBefore(Instant.now())) {
                    return authError(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
                }
                if (s256(body.str("code_verifier").orEmpty()) != code.challenge) {
                    return authError(400, "invalid_grant", "code challenge does not match previously saved code verifier")
                }
                code.email
            }
            else -> return authError(400, "unsupported_grant_type", "Unsupported grant_type ${call.query["grant_type"]}")
        }
        return issueSession(s, email)
    }

    private fun issueSession(s: BackendState, email: String): Reply {
        val access = randomToken()
        val refresh = randomToken()
        val expiresAt = Instant.now().plusSeconds(ACCESS_TTL_SEC)
        s.accessTokens[access] = Session(email, expiresAt)
        s.refreshTokens[refresh] = RefreshToken(email)
        return jsonReply(200, buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", ACCESS_TTL_SEC)
            put("expires_at", expiresAt.epochSecond)
            put("refresh_token", refresh)
            put("user", buildJsonObject {
                // The user id is made from the email's local part, whereas Supabase Auth gives
                // each user a UUID.
                put("id", "user-" + email.substringBefore('@'))
                put("email", email)
            })
        })
    }

    /** The signed-in user's email for a live bearer token, or null. */
    fun bearerUser(s: BackendState, call: Call): String? {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val session = s.accessTokens[token] ?: return null
        return session.email.lowercase().takeIf { session.expiresAt.isAfter(Instant.now()) }
    }

    /** GoTrue's error envelope: AuthRepository reads error_description, then msg, then error. */
    private fun authError(status: Int, error: String, description: String) =
        jsonReply(status, buildJsonObject {
            put("error", error)
            put("error_description", description)
        })

    private fun s256(verifier: String): String =
        b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))

    private fun randomToken(): String = ByteArray(24).also(random::nextBytes).let(::b64url)

    private fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
