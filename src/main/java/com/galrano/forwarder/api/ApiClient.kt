package com.galrano.forwarder.api

import com.galrano.forwarder.data.PrefsStore
import com.galrano.forwarder.model.RefreshRequest
import com.galrano.forwarder.model.WorkspaceInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds [ForwarderApi] clients for the relay: as the signed-in user (JWT), as this device (API
 * key), or unauthenticated for pairing.
 */
class ApiClient(private val prefs: PrefsStore) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val converter = json.asConverterFactory(MediaType.get("application/json"))
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * On a 401 the stored refresh token buys a new JWT once; it is saved with saveTokens and the
     * request is repeated with it. A second 401 is handed to the caller.
     */
    private val refresher = Authenticator { _, response ->
        if (response.priorResponse() != null) return@Authenticator null
        runBlocking {
            val refresh = prefs.refreshToken.first()
            val base = prefs.serverUrl.first()
            if (refresh.isNullOrEmpty() || base.isNullOrEmpty()) return@runBlocking null
            val data = try {
                build(base, null).refresh(RefreshRequest(refresh)).data
            } catch (_: Exception) {
                null
            } ?: return@runBlocking null
            prefs.saveTokens(data.token, data.refreshToken)
            response.request().newBuilder().header("Authorization", "Bearer ${data.token}").build()
        }
    }

    private fun build(base: String, header: Pair<String, String>?, refreshing: Boolean = false): ForwarderApi {
        val client = http.newBuilder().apply {
            if (header != null) addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header(header.first, header.second).build())
            }
            if (refreshing) authenticator(refresher)
        }.build()
        return Retrofit.Builder()
            .baseUrl(base.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(converter)
            .build()
            .create(ForwarderApi::class.java)
    }

    /** The signed-in user's client: stored server URL and JWT, refreshed on expiry. */
    suspend fun viewer(): ForwarderApi {
        val base = prefs.serverUrl.first() ?: throw IllegalStateException("No server configured")
        val token = prefs.jwt.first()
        return build(base, token?.let { "Authorization" to "Bearer $it" }, refreshing = true)
    }

    /** A client for [base], with [token] as its JWT when given. */
    fun viewerFor(base: String, token: String? = null): ForwarderApi =
        build(base, token?.let { "Authorization" to "Bearer $it" })

    /** Unauthenticated: pairing is proven by the code and its token. */
    fun pairingApi(server: String): ForwarderApi = build(server, null)

    /** This device's client, authenticated with the API key from pairing. */
    suspend fun api(): ForwarderApi {
        val base = prefs.serverUrl.first() ?: throw IllegalStateException("Not paired")
        val key = prefs.apiKey.first() ?: throw IllegalStateException("Not paired")
        return build(base, "X-API-Key" to key)
    }

    /** Stores the workspace the API key belongs to and returns it; null when that fails. */
    suspend fun syncWorkspaceFromKey(): WorkspaceInfo? = try {
        api().listDevices().workspace?.also { prefs.saveWorkspace(it.id, it.name) }
    } catch (_: Exception) {
        null
    }
}
