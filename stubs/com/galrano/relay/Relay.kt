// Stand-in for the relay server (not the real one): its in-memory state and the rules of each call,
// written from the app's API, for tests and local runs. StubRelay holds the lock around every use.
package com.galrano.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/** A refusal: HTTP [status] with an error [code] and [message]. */
class RelayError(val status: Int, val code: String, message: String) : Exception(message)

@Serializable
data class StoredUser(val id: Int, val email: String, val password: String, val name: String?, val tenantId: Int, var twoFactor: Boolean = false)

@Serializable
data class StoredTenant(val id: Int, val name: String)

@Serializable
data class StoredDevice(
    override val tenantId: Int, val deviceId: String, var deviceName: String?, var deviceModel: String?,
    var androidVersion: String?, var appVersion: String?, var lastSeen: Long?,
) : Owned

@Serializable
data class PairingCode(val code: String, val token: String, override val tenantId: Int, var expiresAt: Long, var deviceId: String? = null) : Owned

@Serializable
data class ApiKey(val id: Int, val key: String, override val tenantId: Int, val deviceId: String) : Owned

@Serializable
data class StoredMessage(
    val id: Long, override val tenantId: Int, val deviceId: String, val deviceName: String?, val type: String, val sender: String?,
    val content: String?, val timestamp: Long, val simSlot: Int?, val sourceApp: String?, val receivedAt: Long,
) : Owned

/** A pairing-instruction mail the relay "sent". */
@Serializable
data class Mail(val to: String, val code: String, val locale: String)

@Serializable
data class StoredChannel(val id: Int, override val tenantId: Int, val name: String, val type: String, val config: Map<String, String>, val enabled: Boolean) : Owned

@Serializable
data class StoredRule(val id: Int, override val tenantId: Int, val name: String, val conditions: JsonObject, val channelIds: List<Int>, val enabled: Boolean) : Owned

@Serializable
data class X2ChatSession(val id: String, override val tenantId: Int, val name: String?, val parseMode: String, var expiresAt: Long, var channelId: Int? = null) : Owned

/** Data that belongs to one tenant and goes with it. */
interface Owned { val tenantId: Int }

private class Session(val userId: Int, var expiresAt: Long)
private class Challenge(val userId: Int, val code: String, var expiresAt: Long)

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
internal fun JsonObject.need(key: String): String = str(key) ?: throw RelayError(400, "bad_request", "Missing $key")
internal fun ok(block: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("success", true); block() }

private const val MINUTE = 60_000L
private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

class Relay {
    var jwtTtlMs = 15 * MINUTE
    var refuseDeletion: String? = null
    var keysRevoked = false
    var pairInitLimit = 5
    var failTestSends = false
    private var latest = "3.11.3" to 35
    private var releaseNotes: String? = null
    /** Version name of every build the relay knows, for currentVersion and the downloads. */
    val releases = mutableMapOf(35 to "3.11.3")

    val users = mutableListOf<StoredUser>()
    val tenants = mutableListOf<StoredTenant>()
    val devices = mutableListOf<StoredDevice>()
    val codes = mutableListOf<PairingCode>()
    val apiKeys = mutableListOf<ApiKey>()
    val messages = mutableListOf<StoredMessage>()
    val outbox = mutableListOf<Mail>()
    val channels = mutableListOf<StoredChannel>()
    val rules = mutableListOf<StoredRule>()
    val x2chat = mutableListOf<X2ChatSession>()
    val lastCodes = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Int>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val random = SecureRandom()
    private var seq = 0

    private fun now() = System.currentTimeMillis()
    private fun nextId() = ++seq
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- auth ----

    fun userOf(authorization: String?): StoredUser {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: throw RelayError(401, "unauthorized", "Missing token")
        val session = sessions[token] ?: throw RelayError(401, "unauthorized", "Invalid token")
        if (session.expiresAt <= now()) throw RelayError(401, "token_expired", "Token expired")
        return users.find { it.id == session.userId } ?: throw RelayError(401, "unauthorized", "Invalid token")
    }

    /** The key's record; uploads and heartbeats pass [refusable] and are refused while keys are revoked. */
    fun keyOf(key: String?, refusable: Boolean = false): ApiKey {
        if (key == null) throw RelayError(401, "unauthorized", "Missing API key")
        val found = apiKeys.find { it.key == key } ?: throw RelayError(401, "unauthorized", "Invalid API key")
        if (refusable && keysRevoked) throw RelayError(401, "key_revoked", "API key revoked")
        return found
    }

    private fun loginReply(user: StoredUser): JsonObject {
        val token = hex(24)
        val refresh = hex(32)
        sessions[token] = Session(user.id, now() + jwtTtlMs)
        refreshTokens[refresh] = user.id
        return ok {
            putJsonObject("data") {
                put("token", token)
                putJsonObject("user") {
                    put("id", user.id); put("email", user.email); put("role", "owner"); put("display_name", user.name)
                }
                put("refreshToken", refresh)
            }
        }
    }

    fun signup(b: JsonObject): JsonObject {
        val email = b.need("email").trim()
        if (users.any { it.email.equals(email, true) }) throw RelayError(409, "email_taken", "Email already registered")
        val name = b.str("name")?.takeIf { it.isNotBlank() }
        val tenant = StoredTenant(nextId(), "${name ?: email}'s team").also(tenants::add)
        return loginReply(StoredUser(nextId(), email, b.need("password"), name, tenant.id).also(users::add))
    }

    fun login(b: JsonObject): JsonObject {
        val email = b.need("email").trim()
        val user = users.find { it.email.equals(email, true) && it.password == b.need("password") }
            ?: throw RelayError(401, "invalid_credentials", "Invalid email or password")
        if (!user.twoFactor) return loginReply(user)
        val challenge = hex(16)
        val code = "%06d".format(random.nextInt(1_000_000))
        challenges[challenge] = Challenge(user.id, code, now() + 5 * MINUTE)
        lastCodes[user.email.lowercase()] = code
        return ok { put("requires2fa", true); put("challengeToken", challenge) }
    }

    fun login2fa(b: JsonObject): JsonObject {
        val token = b.need("challengeToken")
        val challenge = challenges[token]?.takeIf { it.expiresAt > now() }
            ?: throw RelayError(401, "challenge_expired", "Challenge expired")
        if (b.need("code").trim() != challenge.code) throw RelayError(401, "invalid_code", "Invalid code")
        challenges.remove(token)
        return loginReply(users.first { it.id == challenge.userId })
    }

    fun refresh(b: JsonObject): JsonObject {
        val userId = refreshTokens.remove(b.need("refreshToken")) ?: throw RelayError(401, "unauthorized", "Invalid refresh token")
        return loginReply(users.first { it.id == userId })
    }

    fun logout(b: JsonObject): JsonObject {
        refreshTokens.remove(b.need("refreshToken")) ?: throw RelayError(401, "unauthorized", "Invalid refresh token")
        return ok()
    }

    fun me(user: StoredUser): JsonObject {
        val tenant = tenants.first { it.id == user.tenantId }
        return ok {
            putJsonObject("data") {
                putJsonObject("user") {
                    put("id", user.id); put("email", user.email); put("role", "owner")
                    put("display_name", user.name); put("tenant_id", tenant.id)
                }
                putJsonObject("tenant") {
                    put("id", tenant.id); put("name", tenant.name); put("plan", "free")
                    put("plan_status", "active"); put("max_devices", 5)
                }
            }
        }
    }

    fun deleteMe(user: StoredUser): JsonObject {
        refuseDeletion?.let { throw RelayError(403, "forbidden", it) }
        val t = user.tenantId
        users.remove(user)
        tenants.removeAll { it.id == t }
        listOf<MutableList<out Owned>>(devices, codes, apiKeys, messages, channels, rules, x2chat).forEach { list ->
            list.removeAll { it.tenantId == t }
        }
        lastCodes.remove(user.email.lowercase())
        sessions.values.removeAll { it.userId == user.id }
        refreshTokens.values.removeAll { it == user.id }
        challenges.values.removeAll { it.userId == user.id }
        return ok()
    }

    fun setTwoFactor(email: String, enabled: Boolean) {
        (users.find { it.email.equals(email, true) } ?: throw RelayError(404, "not_found", "No user $email")).twoFactor = enabled
    }

    fun expireChallenges() = challenges.values.forEach { it.expiresAt = minOf(it.expiresAt, now()) }
    fun expireJwts() = sessions.values.forEach { it.expiresAt = minOf(it.expiresAt, now()) }
    fun expirePairingCodes() = codes.forEach { it.expiresAt = minOf(it.expiresAt, now()) }

    // ---- pairing ----

    private fun newCode(tenantId: Int): PairingCode {
        if (codes.count { it.tenantId == tenantId && it.deviceId == null && it.expiresAt > now() } >= pairInitLimit)
            throw RelayError(429, "too_many_codes", "Too many active pairing codes")
        var code: String
        do {
            code = (1..3).joinToString("-") { (1..3).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }
        } while (codes.any { it.code == code })
        return PairingCode(code, hex(8), tenantId, now() + 10 * MINUTE).also(codes::add)
    }

    fun pairInit(user: StoredUser, base: String): JsonObject {
        val c = newCode(user.tenantId)
        return ok {
            putJsonObject("data") { put("code", c.code); put("token", c.token); put("expires_at", c.expiresAt); put("server_url", base) }
        }
    }

    fun pairStatus(user: StoredUser, code: String): JsonObject {
        val c = codes.find { it.code == code && it.tenantId == user.tenantId }
            ?: throw RelayError(404, "not_found", "Pairing code not found")
        val device = devices.find { it.tenantId == c.tenantId && it.deviceId == c.deviceId }
        return ok {
            putJsonObject("data") {
                put("code", c.code); put("used", c.deviceId != null); put("expired", c.expiresAt <= now())
                put("expires_at", c.expiresAt)
                if (device != null) putJsonObject("device") {
                    put("deviceId", device.deviceId); put("deviceName", device.deviceName); put("deviceModel", device.deviceModel)
                }
            }
        }
    }

    fun pairComplete(b: JsonObject, base: String): JsonObject {
        val c = codes.find { it.code == b.need("code").trim().uppercase() }
            ?: throw RelayError(404, "not_found", "Pairing code not found")
        if (c.token != b.need("token").trim()) throw RelayError(403, "invalid_token", "Invalid pairing token")
        if (c.deviceId != null) throw RelayError(409, "code_used", "Pairing code already used")
        if (c.expiresAt <= now()) throw RelayError(410, "code_expired", "Pairing code expired")
        val deviceId = b.need("deviceId")
        seen(c.tenantId, deviceId, b)
        c.deviceId = deviceId
        val key = ApiKey(nextId(), "fk_" + hex(24), c.tenantId, deviceId).also(apiKeys::add)
        return ok {
            putJsonObject("data") { put("api_key", key.key); put("api_key_id", key.id); put("server_url", base); put("device_id", deviceId) }
        }
    }

    fun emailInstructions(user: StoredUser, b: JsonObject): JsonObject {
        val c = newCode(user.tenantId)
        outbox += Mail(user.email, c.code, b.str("locale") ?: "en")
        return ok { putJsonObject("data") { put("code", c.code); put("expires_at", c.expiresAt); put("sent_to", user.email) } }
    }

    // ---- devices and messages ----

    fun listDevices(tenantId: Int): JsonObject {
        val list = devices.filter { it.tenantId == tenantId }
        fun online(d: StoredDevice) = d.lastSeen?.let { now() - it < 10 * MINUTE } == true
        val tenant = tenants.first { it.id == tenantId }
        return ok {
            put("count", list.size)
            put("onlineCount", list.count(::online))
            putJsonArray("devices") {
                list.forEach { d ->
                    add(buildJsonObject {
                        put("deviceId", d.deviceId); put("deviceName", d.deviceName); put("deviceModel", d.deviceModel)
                        put("androidVersion", d.androidVersion); put("appVersion", d.appVersion)
                        put("online", online(d)); put("lastSeen", d.lastSeen)
                    })
                }
            }
            putJsonObject("workspace") { put("id", tenant.id); put("name", tenant.name) }
        }
    }

    /** Registers or updates a device from a pairing or heartbeat body (the same field names). */
    private fun seen(tenantId: Int, deviceId: String, b: JsonObject) {
        val device = devices.find { it.tenantId == tenantId && it.deviceId == deviceId }
            ?: StoredDevice(tenantId, deviceId, null, null, null, null, null).also(devices::add)
        device.apply {
            deviceName = b.str("deviceName"); deviceModel = b.str("deviceModel")
            androidVersion = b.str("androidVersion"); appVersion = b.str("appVersion"); lastSeen = now()
        }
    }

    fun heartbeat(key: ApiKey, b: JsonObject): JsonObject {
        seen(key.tenantId, b.str("deviceId") ?: key.deviceId, b)
        return ok()
    }

    fun upload(key: ApiKey, b: JsonObject): JsonObject {
        val type = b.need("type")
        if (type != "sms" && type != "push") throw RelayError(400, "bad_request", "Unknown message type: $type")
        val deviceId = b.need("device_id")
        val timestamp = b.need("timestamp").toLongOrNull() ?: throw RelayError(400, "bad_request", "Invalid timestamp")
        val message = StoredMessage(
            id = nextId().toLong(), tenantId = key.tenantId, deviceId = deviceId,
            deviceName = devices.find { it.tenantId == key.tenantId && it.deviceId == deviceId }?.deviceName,
            type = type, sender = b.str("sender"), content = b.str("content"), timestamp = timestamp,
            simSlot = b.str("sim_slot")?.toIntOrNull(), sourceApp = b.str("source_app"), receivedAt = now(),
        )
        messages += message
        return ok { put("id", message.id) }
    }

    fun listMessages(user: StoredUser, q: Map<String, String>): JsonObject {
        val deviceId = q["device_id"]?.takeIf { it.isNotBlank() }
        val search = q["search"]?.takeIf { it.isNotBlank() }
        val byTime = compareBy<StoredMessage>({ it.timestamp }, { it.id })
        val found = messages.filter { m ->
            m.tenantId == user.tenantId && (deviceId == null || m.deviceId == deviceId) &&
                (search == null || listOf(m.sender, m.content, m.sourceApp).any { it?.contains(search, true) == true })
        }.sortedWith(if (q["sort"] == "oldest") byTime else byTime.reversed())
        val page = found.drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: 50)
        return ok {
            putJsonArray("data") {
                page.forEach { m ->
                    add(buildJsonObject {
                        put("id", m.id); put("type", m.type); put("sender", m.sender); put("content", m.content)
                        put("timestamp", m.timestamp); put("received_at", m.receivedAt); put("sim_slot", m.simSlot)
                        put("device_id", m.deviceId); put("device_name", m.deviceName); put("source_app", m.sourceApp)
                    })
                }
            }
            put("total", found.size)
        }
    }

    fun dailyStats(user: StoredUser, days: Int): JsonObject {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val counts = messages.filter { it.tenantId == user.tenantId }
            .groupingBy { Instant.ofEpochMilli(it.timestamp).atZone(zone).toLocalDate() }.eachCount()
        return ok {
            putJsonArray("data") {
                for (back in days - 1 downTo 0) {
                    val day = today.minusDays(back.toLong())
                    add(buildJsonObject { put("date", day.toString()); put("count", counts[day] ?: 0) })
                }
            }
        }
    }

    // ---- channels, rules, X2Chat ----

    fun listChannels(user: StoredUser): JsonObject = ok {
        putJsonArray("channels") { channels.filter { it.tenantId == user.tenantId }.forEach { add(channelJson(it)) } }
    }

    private fun channelJson(c: StoredChannel) = buildJsonObject { put("id", c.id); put("name", c.name); put("type", c.type) }

    fun createChannel(user: StoredUser, b: JsonObject): JsonObject {
        val name = b.str("name")?.takeIf { it.isNotBlank() } ?: throw RelayError(400, "bad_request", "Name is required")
        val type = b.need("type")
        val config = b["config"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
        val problem = when (type) {
            "email" -> config["email"].let { if (it == null || '@' !in it || '.' !in it) "Invalid email address" else null }
            "telegram" -> when {
                config["bot_token"]?.contains(':') != true -> "Invalid bot token"
                config["chat_id"].isNullOrBlank() -> "Chat ID is required"
                else -> null
            }
            else -> "Unsupported channel type: $type"
        }
        if (problem != null) throw RelayError(400, "bad_request", problem)
        val channel = StoredChannel(nextId(), user.tenantId, name, type, config, b.str("enabled") != "false").also(channels::add)
        return ok { put("channel", channelJson(channel)) }
    }

    fun testChannel(user: StoredUser, id: Int?): JsonObject {
        channels.find { it.id == id && it.tenantId == user.tenantId } ?: throw RelayError(404, "not_found", "Channel not found")
        if (failTestSends) return buildJsonObject { put("success", false); put("error", "Test delivery failed") }
        return ok { put("message", "Test sent") }
    }

    fun createRule(user: StoredUser, b: JsonObject): JsonObject {
        val name = b.need("name")
        val ids = b["actions"]?.jsonObject?.get("channel_ids")?.jsonArray?.map { it.jsonPrimitive.content.toInt() }
            ?: throw RelayError(400, "bad_request", "Missing actions.channel_ids")
        ids.firstOrNull { id -> channels.none { it.id == id && it.tenantId == user.tenantId } }
            ?.let { throw RelayError(400, "bad_request", "Unknown channel: $it") }
        rules += StoredRule(nextId(), user.tenantId, name, b["conditions"]?.jsonObject ?: JsonObject(emptyMap()), ids, b.str("enabled") != "false")
        return ok()
    }

    fun x2chatInit(user: StoredUser, b: JsonObject): JsonObject {
        val s = X2ChatSession(UUID.randomUUID().toString(), user.tenantId, b.str("name"), b.str("parse_mode") ?: "HTML", now() + 5 * MINUTE)
        x2chat += s
        return ok {
            putJsonObject("data") {
                put("session_id", s.id)
                put("expires_at", Instant.ofEpochMilli(s.expiresAt).toString())
                putJsonObject("qr_payload") { put("type", "x2chat-pair"); put("session_id", s.id); put("bot", "forwarder_bot") }
            }
        }
    }

    fun x2chatWait(user: StoredUser, id: String): JsonObject {
        val s = x2chat.find { it.id == id && it.tenantId == user.tenantId } ?: throw RelayError(404, "not_found", "Session not found")
        return buildJsonObject {
            when {
                s.channelId != null -> { put("status", "confirmed"); put("channel_id", s.channelId); put("bot_username", "forwarder_bot") }
                s.expiresAt <= now() -> put("status", "expired")
                else -> put("status", "pending")
            }
        }
    }

    private fun x2chatSession(id: String?): X2ChatSession =
        (if (id != null) x2chat.find { it.id == id } else x2chat.lastOrNull { it.channelId == null && it.expiresAt > now() })
            ?: throw RelayError(404, "not_found", "No such X2Chat session")

    /** What the user does in X2Chat: the session is bound to a new "x2chat" channel, whose id is returned. */
    fun confirmX2Chat(id: String?): Int {
        val s = x2chatSession(id)
        if (s.channelId != null || s.expiresAt <= now()) throw RelayError(409, "not_pending", "Session is not pending")
        val config = mapOf("session_id" to s.id, "parse_mode" to s.parseMode)
        return StoredChannel(nextId(), s.tenantId, s.name ?: "X2Chat", "x2chat", config, true).also(channels::add).id
            .also { s.channelId = it }
    }

    fun expireX2Chat(id: String?) = x2chatSession(id).let { it.expiresAt = minOf(it.expiresAt, now()) }

    // ---- app update ----

    fun publishUpdate(version: String, build: Int, notes: String?) {
        latest = version to build
        releaseNotes = notes
        releases[build] = version
    }

    fun apk(version: String): ByteArray? =
        if (version in releases.values) "Forwarder $version stand-in package\n".repeat(128).toByteArray() else null

    fun updateInfo(build: Int, base: String): JsonObject {
        val (version, latestBuild) = latest
        return buildJsonObject {
            put("updateAvailable", latestBuild > build); put("currentVersion", releases[build]); put("currentBuild", build)
            put("latestVersion", version); put("latestBuild", latestBuild); put("apkSize", apk(version)!!.size)
            put("downloadUrl", "$base/downloads/forwarder-$version.apk"); put("releaseNotes", releaseNotes); put("mandatory", false)
        }
    }
}
