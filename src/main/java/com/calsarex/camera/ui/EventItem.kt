/*
 * Draws one event row: it takes the event at index i, pairs it with its upload stats and selects
 * that event on tap.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.calsarex.camera.MainViewModel
import com.calsarex.camera.net.EventDto
import com.calsarex.camera.net.UploadStats

@Composable
internal fun LazyItemScope.EventItem(
    i: Int,
    items: List<EventDto>,
    strings: AppStrings,
    vm: MainViewModel,
    ui: State<MainViewModel.EventsUi>
) {
    val dto = items[i]
    // Events with no entry in the stats map get a default UploadStats, so every row still renders.
    val stats = ui.value.stats[dto.id] ?: UploadStats()
    EventRow(dto, stats, strings) { vm.selectEvent(dto) }
}
