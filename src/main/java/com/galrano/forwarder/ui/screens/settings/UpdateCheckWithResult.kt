/*
 * Runs one update check as a suspend function object, publishing progress and the result through
 * three shared Compose states that callers read.
 */
package com.galrano.forwarder.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.galrano.forwarder.update.UpdateChecker
import com.galrano.forwarder.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope

private class UpdateCheckWithResult(
    private val checking: MutableState<Boolean>,
    private val info: MutableState<UpdateInfo?>,
    private val checked: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused; flags alone drive the UI.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        checking.value = true
        // If check throws, checking stays true and checked stays unchanged.
        info.value = UpdateChecker.check()
        checking.value = false
        checked.value = true
    }
}
