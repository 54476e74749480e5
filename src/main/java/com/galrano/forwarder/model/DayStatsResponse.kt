/*
 * Serializable wrapper holding a success flag and DayStat entries, which default to an empty list
 * when missing.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class DayStatsResponse(
    val success: Boolean,
    val data: List<DayStat> = emptyList()
)
