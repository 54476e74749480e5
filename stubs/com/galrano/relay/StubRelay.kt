// Stand-in for the relay server (not the real one): an in-memory HTTP server on 127.0.0.1 that serves the
// app's API, for tests (StubRelay().start()) and alone (main below). What a person or an outside service
// would do is offered as control calls: Kotlin methods here, and POST /_control/<name>?<params>.
package com.galrano.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.*
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubRelay {
    private var relay = Relay()
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): StubRelay {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun <T> locked(block: (Relay) -> T): T = synchronized(this) { block(relay) }

    // ---- control calls ----

    fun reset() = synchronized(this) { relay = Relay() }
    fun setTwoFactor(email: String, enabled: Boolean) = locked { it.setTwoFactor(email, enabled) }
    /** The code "mailed" at the latest 2FA login of [email]. */
    fun lastTwoFactorCode(email: String): String? = locked { it.lastCodes[email.lowercase()] }
    fun expireChallenges() = locked { it.expireChallenges() }
    var jwtTtlMs: Long
        get() = locked { it.jwtTtlMs }
        set(value) = locked { it.jwtTtlMs = value }
    fun expireJwts() = locked { it.expireJwts() }
    /** When set, deleting an account answers 403 with this message. */
    var refuseDeletion: String?
        get() = locked { it.refuseDeletion }
        set(value) = locked { it.refuseDeletion = value }
    fun revokeApiKeys(revoked: Boolean) = locked { it.keysRevoked = revoked }
    fun expirePairingCodes() = locked { it.expirePairingCodes() }
    var pairInitLimit: Int
        get() = locked { it.pairInitLimit }
        set(value) = locked { it.pairInitLimit = value }
    var failTestSends: Boolean
        get() = locked { it.failTestSends }
        set(value) = locked { it.failTestSends = value }
    /** Confirms [sessionId] (null: the newest pending one) and returns the new channel's id. */
    fun confirmX2Chat(sessionId: String? = null): Int = locked { it.confirmX2Chat(sessionId) }
    fun expireX2Chat(sessionId: String? = null) = locked { it.expireX2Chat(sessionId) }
    fun publishUpdate(version: String, build: Int, notes: String?) = locked { it.publishUpdate(version, build, notes) }

    fun messages(): List<StoredMessage> = locked { it.messages.toList() }
    fun devices(): List<StoredDevice> = locked { r -> r.devices.map { it.copy() } }
    fun outbox(): List<Mail> = locked { it.outbox.toList() }
    fun channels(): List<StoredChannel> = locked { it.channels.toList() }
    fun rules(): List<StoredRule> = locked { it.rules.toList() }

    private fun control(name: String, q: Map<String, String>): JsonObject {
        fun arg(key: String) = q[key] ?: throw RelayError(400, "bad_request", "Missing $key")
        fun flag(key: String) = arg(key).toBooleanStrict()
        val result: Any? = when (name) {
            "reset" -> reset()
            "set-two-factor" -> setTwoFactor(arg("email"), flag("enabled"))
            "last-two-factor-code" -> lastTwoFactorCode(arg("email"))
            "expire-challenges" -> expireChallenges()
            "jwt-ttl-ms" -> { jwtTtlMs = arg("ms").toLong() }
            "expire-jwts" -> expireJwts()
            "refuse-deletion" -> { refuseDeletion = q["message"] }
            "revoke-api-keys" -> revokeApiKeys(flag("revoked"))
            "expire-pairing-codes" -> expirePairingCodes()
            "pair-init-limit" -> { pairInitLimit = arg("limit").toInt() }
            "fail-test-sends" -> { failTestSends = flag("fail") }
            "confirm-x2chat" -> confirmX2Chat(q["session_id"])
            "expire-x2chat" -> expireX2Chat(q["session_id"])
            "publish-update" -> publishUpdate(arg("version"), arg("build").toInt(), q["notes"])
            "messages" -> Json.encodeToJsonElement(messages())
            "devices" -> Json.encodeToJsonElement(devices())
            "outbox" -> Json.encodeToJsonElement(outbox())
            "channels" -> Json.encodeToJsonElement(channels())
            "rules" -> Json.encodeToJsonElement(rules())
            else -> throw RelayError(404, "not_found", "No control call $name")
        }
        return ok {
            when (result) {
                is JsonElement -> put("result", result)
                is String -> put("result", result)
                is Int -> put("result", result)
            }
        }
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
            k to v
        }
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server?.address?.port}")
        val text = ex.requestBody.readBytes().decodeToString()
        val version = Regex("downloads/forwarder-(.+)\\.apk").matchEntire(path)?.groupValues?.get(1)
        val apk = version?.takeIf { ex.requestMethod == "GET" }?.let { v -> locked { it.apk(v) } }
        if (apk != null) return send(ex, 200, apk, "application/vnd.android.package-archive")

        var plain = false  // endpoints whose model reads "error" as a plain string
        val (status, reply) = try {
            val body by lazy { if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject }
            200 to if (path.startsWith("_control/") && ex.requestMethod == "POST") control(path.removePrefix("_control/"), query)
            else locked { r -> route(r, ex, path, query, base, { body }, { plain = it }) }
        } catch (e: RelayError) {
            e.status to error(e.code, e.message!!, plain)
        } catch (e: SerializationException) {
            400 to error("bad_request", e.message ?: "Bad request", plain)
        } catch (e: IllegalArgumentException) {
            400 to error("bad_request", e.message ?: "Bad request", plain)
        } catch (e: Exception) {
            500 to error("internal", e.toString(), plain)
        }
        send(ex, status, reply.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun error(code: String, message: String, plain: Boolean) = buildJsonObject {
        put("success", false)
        if (plain) put("error", message) else putJsonObject("error") { put("code", code); put("message", message) }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(
        r: Relay, ex: HttpExchange, path: String, q: Map<String, String>, base: String,
        body: () -> JsonObject, plainErrors: (Boolean) -> Unit,
    ): JsonObject {
        val got = "${ex.requestMethod} $path".split('/')
        var arg = ""
        fun at(pattern: String, plain: Boolean = false): Boolean {
            val want = pattern.split('/')
            if (want.size != got.size) return false
            for (i in want.indices) if (want[i] == "*") arg = got[i] else if (want[i] != got[i]) return false
            plainErrors(plain)
            return true
        }
        fun user() = r.userOf(ex.requestHeaders.getFirst("Authorization"))
        fun key(refusable: Boolean = false) = r.keyOf(ex.requestHeaders.getFirst("X-API-Key"), refusable)
        return when {
            at("POST api/auth/signup") -> r.signup(body())
            at("POST api/auth/login") -> r.login(body())
            at("POST api/auth/login/2fa") -> r.login2fa(body())
            at("POST api/auth/refresh") -> r.refresh(body())
            at("POST api/auth/logout") -> r.logout(body())
            at("GET api/auth/me") -> r.me(user())
            at("DELETE api/auth/me") -> r.deleteMe(user())
            at("GET api/devices") ->
                r.listDevices(if (ex.requestHeaders.containsKey("Authorization")) user().tenantId else key().tenantId)
            at("POST api/devices/heartbeat") -> r.heartbeat(key(refusable = true), body())
            at("POST api/messages", plain = true) -> r.upload(key(refusable = true), body())
            at("GET api/messages") -> r.listMessages(user(), q)
            at("GET api/messages/stats/daily") -> r.dailyStats(user(), q["days"]?.toIntOrNull() ?: 7)
            at("POST api/pairing/init") -> r.pairInit(user(), base)
            at("GET api/pairing/status/*") -> r.pairStatus(user(), arg)
            at("POST api/pairing/complete") -> r.pairComplete(body(), base)
            at("POST api/pairing/email-instructions") -> r.emailInstructions(user(), body())
            at("GET api/channels") -> r.listChannels(user())
            at("POST api/channels", plain = true) -> r.createChannel(user(), body())
            at("POST api/channels/*/test", plain = true) -> r.testChannel(user(), arg.toIntOrNull())
            at("POST api/rules", plain = true) -> r.createRule(user(), body())
            at("POST api/x2chat/pair/init", plain = true) -> r.x2chatInit(user(), body())
            at("GET api/x2chat/pair/*/wait", plain = true) -> r.x2chatWait(user(), arg)
            at("GET api/app/update") -> r.updateInfo(q["build"]?.toIntOrNull() ?: 0, base)
            else -> throw RelayError(404, "not_found", "Not found")
        }
    }
}

/** Runs the stand-in relay alone on port args[0] (default 8787) until the process is stopped. */
fun main(args: Array<String>) {
    val relay = StubRelay().start(args.firstOrNull()?.toInt() ?: 8787)
    println("Stub relay listening on ${relay.baseUrl}")
    Thread.currentThread().join()
}
