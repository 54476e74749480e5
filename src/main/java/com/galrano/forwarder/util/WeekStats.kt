package com.galrano.forwarder.util

import com.galrano.forwarder.ForwarderApp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * The last 7 days' message counts from the relay, oldest first, with a short weekday label for
 * each; null when they can't be loaded.
 */
suspend fun loadWeekStats(): Pair<List<Int>, List<String>>? = try {
    val resp = ForwarderApp.instance.api.viewer().dayStats(7)
    if (!resp.success) null
    else resp.data.map { it.count } to resp.data.map {
        LocalDate.parse(it.date).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
    }
} catch (_: Exception) {
    null
}
