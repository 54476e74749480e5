package com.galrano.forwarder.data

import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PrefsStore(private val context: Context) {
    internal val KEY_SERVER = stringPreferencesKey("server_url")
    internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")
    internal val KEY_API_KEY = stringPreferencesKey("api_key")
    internal val KEY_API_KEY_ID = intPreferencesKey("api_key_id")
    internal val KEY_PAIRED = booleanPreferencesKey("paired")
    internal val KEY_SENDER_ENABLED = booleanPreferencesKey("sender_enabled")
    internal val KEY_NOTIF_LISTENER_ENABLED = booleanPreferencesKey("notif_listener_enabled")
    internal val KEY_WORKSPACE_ID = intPreferencesKey("workspace_id")
    internal val KEY_WORKSPACE_NAME = stringPreferencesKey("workspace_name")
    internal val KEY_WORKSPACE_NOTICE_SHOWN = booleanPreferencesKey("workspace_notice_shown")

    internal val KEY_JWT = stringPreferencesKey("jwt")
    internal val KEY_REFRESH = stringPreferencesKey("refresh_token")
    internal val KEY_PENDING_DEST = booleanPreferencesKey("pending_destination")
    internal val KEY_USER_EMAIL = stringPreferencesKey("user_email")
    internal val KEY_USER_NAME = stringPreferencesKey("user_name")
    internal val KEY_TENANT_NAME = stringPreferencesKey("tenant_name")
    internal val KEY_TENANT_PLAN = stringPreferencesKey("tenant_plan")

    internal val KEY_LOCALE = stringPreferencesKey("locale")

    // Letzte Suchbegriffe (max. 12), mit \u0001 (SOH) getrennt, neueste zuerst.
    internal val KEY_SEARCH_HISTORY = stringPreferencesKey("messages_search_history")

    internal val KEY_LAST_SENT_AT = longPreferencesKey("last_sent_at")
    internal val KEY_TOTAL_SENT = intPreferencesKey("total_sent")
    internal val KEY_TOTAL_FAILED = intPreferencesKey("total_failed")

    val serverUrl: Flow<String?> = ServerFlow(context.prefsDataStore.data, this)
    val deviceId: Flow<String?> = context.prefsDataStore.data.map { it[KEY_DEVICE_ID] }
    val apiKey: Flow<String?> = context.prefsDataStore.data.map { it[KEY_API_KEY] }
    val apiKeyId: Flow<Int?> = ApiKeyIdFlow(context.prefsDataStore.data, this)
    val paired: Flow<Boolean> = PairedFlow(context.prefsDataStore.data, this)
    val senderEnabled: Flow<Boolean> = SenderEnabledFlow(context.prefsDataStore.data, this)
    val notifListenerEnabled: Flow<Boolean> = NotifListenerEnabledFlow(context.prefsDataStore.data, this)

    val workspaceId: Flow<Int?> = WorkspaceIdFlow(context.prefsDataStore.data, this)
    val workspaceName: Flow<String?> = WorkspaceNameFlow(context.prefsDataStore.data, this)
    val workspaceNoticeShown: Flow<Boolean> = WorkspaceNoticeFlow(context.prefsDataStore.data, this)
    suspend fun saveWorkspace(id: Int, name: String) {
        context.prefsDataStore.edit {
            it[KEY_WORKSPACE_ID] = id
            it[KEY_WORKSPACE_NAME] = name
        }
    }
    suspend fun setWorkspaceNoticeShown(value: Boolean) {
        context.prefsDataStore.edit(SetWorkspaceNoticeShownEdit(value, this))
    }

    val jwt: Flow<String?> = JwtFlow(context.prefsDataStore.data, this)
    val refreshToken: Flow<String?> = RefreshFlow(context.prefsDataStore.data, this)
    val pendingDestination: Flow<Boolean> = PendingDestFlow(context.prefsDataStore.data, this)
    val userEmail: Flow<String?> = UserEmailFlow(context.prefsDataStore.data, this)
    val userName: Flow<String?> = UserNameFlow(context.prefsDataStore.data, this)
    val tenantName: Flow<String?> = TenantNameFlow(context.prefsDataStore.data, this)
    val tenantPlan: Flow<String?> = TenantPlanFlow(context.prefsDataStore.data, this)
    val locale: Flow<String?> = LocaleFlow(context.prefsDataStore.data, this)
    /**
     * A missing key maps to an empty list; the SOH separator is assumed never to occur inside a
     * stored query.
     */
    val searchHistory: Flow<List<String>> = context.prefsDataStore.data.map { pref ->
        pref[KEY_SEARCH_HISTORY]?.split('\u0001') ?: emptyList()
    }
    val lastSentAt: Flow<Long?> = context.prefsDataStore.data.map { it[KEY_LAST_SENT_AT] }
    val totalSent: Flow<Int?> = context.prefsDataStore.data.map { it[KEY_TOTAL_SENT] }
    val totalFailed: Flow<Int?> = context.prefsDataStore.data.map { it[KEY_TOTAL_FAILED] }

    /**
     * Speichert ein JWT-Paar. Wenn `refresh` null ist, bleibt das alte
     * Refresh-Token unangetastet.
     */
    suspend fun saveTokens(jwt: String, refresh: String?) {
        context.prefsDataStore.edit { pref ->
            pref[KEY_JWT] = jwt
            // A null refresh keeps the old refresh token, unlike saveLogin, which deletes it on
            // null.
            if (refresh != null) pref[KEY_REFRESH] = refresh
        }
    }

    /**
     * Server-URL, API-Key, API-Key-ID + Device-ID werden gespeichert.
     * Sender wird automatisch aktiviert.
     */
    suspend fun savePairing(serverUrl: String, apiKey: String, apiKeyId: Int, deviceId: String) {
        context.prefsDataStore.edit { pref ->
            pref[KEY_SERVER] = serverUrl
            pref[KEY_API_KEY] = apiKey
            pref[KEY_API_KEY_ID] = apiKeyId
            pref[KEY_DEVICE_ID] = deviceId
            pref[KEY_PAIRED] = true
            pref[KEY_SENDER_ENABLED] = true
            // Workspace wird beim neuen Pairing als „nicht gesetzt" bewertet
            pref.remove(KEY_WORKSPACE_ID)
            pref.remove(KEY_WORKSPACE_NAME)
            // The notice flag is set to true so that a fresh pairing does not show the workspace
            // notice for the workspace that was just cleared.
            pref[KEY_WORKSPACE_NOTICE_SHOWN] = true
        }
    }

    /**
     * Loescht API-Key, Pairing- und Workspace-Daten. Die Login-Daten
     * bleiben erhalten.
     */
    suspend fun clearPairing() {
        // The server URL and device ID are left in place, so re-pairing can reuse them; the notice
        // flag is also kept.
        context.prefsDataStore.edit { pref ->
            pref.remove(KEY_API_KEY)
            pref.remove(KEY_API_KEY_ID)
            pref.remove(KEY_PAIRED)
            pref.remove(KEY_SENDER_ENABLED)
            pref.remove(KEY_WORKSPACE_ID)
            pref.remove(KEY_WORKSPACE_NAME)
        }
    }

    suspend fun setSenderEnabled(value: Boolean) {
        context.prefsDataStore.edit { it[KEY_SENDER_ENABLED] = value }
    }

    suspend fun setPendingDestination(value: Boolean) {
        context.prefsDataStore.edit(SetPendingDestinationEdit(value, this))
    }

    suspend fun setNotifListenerEnabled(value: Boolean) {
        context.prefsDataStore.edit { it[KEY_NOTIF_LISTENER_ENABLED] = value }
    }

    suspend fun setServerUrl(value: String) {
        context.prefsDataStore.edit { it[KEY_SERVER] = value }
    }

    suspend fun setLocale(value: String) {
        context.prefsDataStore.edit { it[KEY_LOCALE] = value }
    }

    suspend fun recordSearch(query: String) {
        val q = query.trim()
        // Queries shorter than two characters after trimming are never stored, which also keeps
        // blank input out of the history.
        if (q.length < 2) return
        context.prefsDataStore.edit { pref ->
            val existing = pref[KEY_SEARCH_HISTORY]?.split('\u0001').orEmpty()
            // The new query is moved to the front instead of being added twice: an older entry
            // equal to it ignoring case is dropped, keeping the history free of case duplicates.
            val filtered = existing.filter { it.isNotBlank() && !it.equals(q, ignoreCase = true) }
            // The cap of 12 is applied after prepending, so "abc" on a full list of 12 keeps "abc"
            // plus the 11 newest old entries.
            val updated = (listOf(q) + filtered).take(12)
            pref[KEY_SEARCH_HISTORY] = updated.joinToString("\u0001")
        }
    }

    suspend fun clearSearchHistory() {
        context.prefsDataStore.edit { it.remove(KEY_SEARCH_HISTORY) }
    }

    suspend fun removeSearch(query: String) {
        context.prefsDataStore.edit { pref ->
            val existing = pref[KEY_SEARCH_HISTORY]?.split('\u0001').orEmpty()
            // Unlike recordSearch, this match is exact and case-sensitive, so the caller must pass
            // the string exactly as it was stored.
            val updated = existing.filter { it.isNotBlank() && it != query }
            // The key is removed rather than left as an empty string, because splitting "" yields
            // [""] and the flow would then emit one blank entry.
            if (updated.isEmpty()) pref.remove(KEY_SEARCH_HISTORY)
            else pref[KEY_SEARCH_HISTORY] = updated.joinToString("\u0001")
        }
    }

    suspend fun saveLogin(jwt: String, email: String, name: String?, tenantName: String?, plan: String?, refreshToken: String? = null) {
        context.prefsDataStore.edit { pref ->
            pref[KEY_JWT] = jwt
            // On a new login a missing refresh token clears the stored one, so the previous
            // account's token cannot outlive it.
            if (refreshToken != null) pref[KEY_REFRESH] = refreshToken else pref.remove(KEY_REFRESH)
            pref[KEY_USER_EMAIL] = email
            if (name != null) pref[KEY_USER_NAME] = name else pref.remove(KEY_USER_NAME)
            if (tenantName != null) pref[KEY_TENANT_NAME] = tenantName else pref.remove(KEY_TENANT_NAME)
            if (plan != null) pref[KEY_TENANT_PLAN] = plan else pref.remove(KEY_TENANT_PLAN)
        }
    }

    suspend fun clearLogin() {
        // Besides the login data, the pending-destination flag is also cleared so it cannot carry
        // over to the next user.
        context.prefsDataStore.edit { pref ->
            pref.remove(KEY_JWT)
            pref.remove(KEY_REFRESH)
            pref.remove(KEY_PENDING_DEST)
            pref.remove(KEY_USER_EMAIL)
            pref.remove(KEY_USER_NAME)
            pref.remove(KEY_TENANT_NAME)
            pref.remove(KEY_TENANT_PLAN)
        }
    }

    suspend fun recordSent(success: Boolean) {
        context.prefsDataStore.edit(RecordSentEdit(success, this))
    }

    suspend fun getDeviceIdOrCreate(): String {
        // A stored ID always wins over a freshly generated one, so it stays stable once written.
        val current = deviceId.first()
        if (!current.isNullOrEmpty()) return current
        // ANDROID_ID can be null; the fallback "dev-<millis>" is persisted immediately so later
        // calls return the same value.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ) ?: "dev-" + System.currentTimeMillis()
        // This read-then-write happens outside one transaction, so two first calls at the same
        // moment could both write; with ANDROID_ID they write the same value.
        context.prefsDataStore.edit(DeviceIdOrCreateEdit(this, androidId))
        return androidId
    }
}
