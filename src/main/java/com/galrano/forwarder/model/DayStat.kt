/*
 * Serializable per-day record: a date string with a count that defaults to zero when absent.
 */
package com.galrano.forwarder.model

import kotlinx.serialization.Serializable

@Serializable
data class DayStat(
    val date: String,
    val count: Int = 0
)
