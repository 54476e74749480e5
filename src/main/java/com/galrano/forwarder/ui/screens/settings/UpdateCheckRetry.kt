package com.galrano.forwarder.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.galrano.forwarder.update.UpdateChecker
import com.galrano.forwarder.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Retry leaves checked untouched, since a previous check already set it.
 */
private class UpdateCheckRetry(
    private val checking: MutableState<Boolean>,
    private val info: MutableState<UpdateInfo?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * While checking is true, the old info stays in state until replaced.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        checking.value = true
        info.value = UpdateChecker.check()
        checking.value = false
    }
}
