/*
 * Loads one person's page from Platform and exposes it to the UI as a State flow. Construction
 * calls load, which sets Loading and then launches a coroutine in viewModelScope that replaces the
 * state with Ready, Missing or Failed depending on the outcome. The FocusMemory lives here so it
 * lasts as long as the view model does.
 */
package com.alrelia.tv.ui.person

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alrelia.tv.core.api.ApiError
import com.alrelia.tv.core.api.PersonPage
import com.alrelia.tv.core.api.Platform
import com.alrelia.tv.ui.components.FocusMemory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PersonViewModel(
    private val platform: Platform,
    val id: Long,
) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Ready(val page: PersonPage) : State
        data object Missing : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    val focus = FocusMemory()

    init {
        load()
    }

    fun load() {
        // Resetting to Loading first means a retry shows Loading again before the launched result
        // overwrites it.
        _state.value = State.Loading
        viewModelScope.launch {
            _state.value = try {
                State.Ready(platform.person(id))
            } catch (e: ApiError) {
                // A 404 means the person does not exist; other errors are shown as failures.
                if (e.status == 404) State.Missing
                else State.Failed(e.message ?: "暂时无法查看这位演员")
            }
        }
    }
}
