package com.galrano.forwarder.ui.screens.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrano.forwarder.ForwarderApp
import com.galrano.forwarder.R
import com.galrano.forwarder.util.humanizeError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Lists the account's devices from the relay. */
class DevicesViewModel : ViewModel() {

    private val _state = MutableStateFlow(DevicesUiState())
    val state: StateFlow<DevicesUiState> = _state.asStateFlow()
    private var job: Job? = null

    fun refresh() {
        job?.cancel()
        job = viewModelScope.launch {
            val empty = _state.value.devices.isEmpty()
            _state.value = _state.value.copy(loading = empty, refreshing = !empty, error = null)
            _state.value = try {
                val resp = ForwarderApp.instance.api.viewer().listDevices()
                _state.value.copy(devices = resp.devices, loading = false, refreshing = false)
            } catch (ce: CancellationException) {
                // A refresh superseded by a newer one is not a load error.
                throw ce
            } catch (e: Exception) {
                _state.value.copy(
                    loading = false,
                    refreshing = false,
                    error = e.humanizeError(R.string.devices_load_error),
                )
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { DevicesViewModel() }
        }
    }
}
