package com.galrano.forwarder.api

import com.galrano.forwarder.model.ChannelCreateResponse
import com.galrano.forwarder.model.ChannelsResponse
import com.galrano.forwarder.model.CreateChannelRequest
import com.galrano.forwarder.model.CreateRuleRequest
import com.galrano.forwarder.model.DayStatsResponse
import com.galrano.forwarder.model.DevicesResponse
import com.galrano.forwarder.model.EmailInstructionsRequest
import com.galrano.forwarder.model.EmailInstructionsResponse
import com.galrano.forwarder.model.GenericResponse
import com.galrano.forwarder.model.HeartbeatRequest
import com.galrano.forwarder.model.IncomingSmsRequest
import com.galrano.forwarder.model.IncomingSmsResponse
import com.galrano.forwarder.model.Login2faRequest
import com.galrano.forwarder.model.LoginRequest
import com.galrano.forwarder.model.LoginResponse
import com.galrano.forwarder.model.LogoutRequest
import com.galrano.forwarder.model.LooseResponse
import com.galrano.forwarder.model.MeResponse
import com.galrano.forwarder.model.PairCompleteRequest
import com.galrano.forwarder.model.PairCompleteResponse
import com.galrano.forwarder.model.PairInitResponse
import com.galrano.forwarder.model.PairingStatusResponse
import com.galrano.forwarder.model.RefreshRequest
import com.galrano.forwarder.model.SignupRequest
import com.galrano.forwarder.model.SmsListResponse
import com.galrano.forwarder.model.X2ChatPairInitRequest
import com.galrano.forwarder.model.X2ChatPairInitResponse
import com.galrano.forwarder.model.X2ChatPairWaitResponse
import com.galrano.forwarder.update.UpdateInfo
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The relay's HTTP API. Viewer calls carry the user's JWT (Authorization: Bearer), device calls
 * the API key from pairing (X-API-Key); which one a call gets depends on the client that
 * [ApiClient] builds.
 */
interface ForwarderApi {
    // ---- auth ----
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("api/auth/signup")
    suspend fun signup(@Body body: SignupRequest): LoginResponse

    @POST("api/auth/login/2fa")
    suspend fun login2fa(@Body body: Login2faRequest): LoginResponse

    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): LoginResponse

    @POST("api/auth/logout")
    suspend fun logout(@Body body: LogoutRequest): GenericResponse

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    @DELETE("api/auth/me")
    suspend fun deleteMe(): GenericResponse

    // ---- devices and messages ----
    @GET("api/devices")
    suspend fun listDevices(): DevicesResponse

    @POST("api/devices/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): GenericResponse

    @GET("api/messages")
    suspend fun listSms(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("sort") sort: String,
        @Query("device_id") deviceId: String?,
        @Query("search") search: String?,
    ): SmsListResponse

    @POST("api/messages")
    suspend fun uploadSms(@Body body: IncomingSmsRequest): IncomingSmsResponse

    @GET("api/messages/stats/daily")
    suspend fun dayStats(@Query("days") days: Int): DayStatsResponse

    // ---- pairing ----
    @POST("api/pairing/init")
    suspend fun pairInit(): PairInitResponse

    @GET("api/pairing/status/{code}")
    suspend fun pairingStatus(@Path("code") code: String): PairingStatusResponse

    @POST("api/pairing/complete")
    suspend fun pairComplete(@Body body: PairCompleteRequest): PairCompleteResponse

    @POST("api/pairing/email-instructions")
    suspend fun emailPairInstructions(@Body body: EmailInstructionsRequest): EmailInstructionsResponse

    // ---- destinations ----
    @GET("api/channels")
    suspend fun listChannels(): ChannelsResponse

    @POST("api/channels")
    suspend fun createChannel(@Body body: CreateChannelRequest): ChannelCreateResponse

    @POST("api/channels/{id}/test")
    suspend fun testChannel(@Path("id") id: Int): LooseResponse

    @POST("api/rules")
    suspend fun createRule(@Body body: CreateRuleRequest): LooseResponse

    @POST("api/x2chat/pair/init")
    suspend fun x2chatPairInit(@Body body: X2ChatPairInitRequest): X2ChatPairInitResponse

    @GET("api/x2chat/pair/{sessionId}/wait")
    suspend fun x2chatPairWait(@Path("sessionId") sessionId: String): X2ChatPairWaitResponse

    // ---- app update ----
    @GET("api/app/update")
    suspend fun updateInfo(@Query("build") build: Int): UpdateInfo
}
