package com.galrano.forwarder.update

import kotlinx.serialization.Serializable

/**
 * Update-Endpoint-Antwort.
 */
@Serializable
data class UpdateInfo(
    val updateAvailable: Boolean = false,
    val currentVersion: String? = null,
    val currentBuild: Int = 0,
    val latestVersion: String? = null,
    val latestBuild: Int = 0,
    val apkSize: Long = 0,
    val downloadUrl: String? = null,
    val releaseNotes: String? = null,
    val mandatory: Boolean = false,
)
