package com.galrano.forwarder.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.galrano.forwarder.update.UpdateChecker
import com.galrano.forwarder.update.UpdateInfo

/** Runs one update check, showing [checking] while it lasts; [info] gets the answer (null on failure). */
suspend fun checkUpdate(checking: MutableState<Boolean>, info: MutableState<UpdateInfo?>) {
    checking.value = true
    info.value = UpdateChecker.check()
    checking.value = false
}
