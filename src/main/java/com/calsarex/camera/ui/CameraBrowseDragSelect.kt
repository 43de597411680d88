/*
 * Long-press-then-drag multi-selection for a photo grid. On start it records the item under the
 * finger as the anchor and snapshots the current selection as the base. Each move updates the
 * pointer, sets an auto-scroll speed near the top or bottom edge, and calls extendTo with the item
 * under the finger. Ending or cancelling clears the drag flag, the anchor and the scroll speed.
 */
package com.calsarex.camera.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.calsarex.camera.ptp.CameraBrowser

internal suspend fun CameraBrowseDragSelect(
    gridState: LazyGridState,
    currentState: State<Set<Long>>,
    pointer: MutableState<Offset>,
    dragAnchor: MutableState<Int?>,
    baseSelection: MutableState<Set<Long>>,
    dragSelect: MutableState<Boolean>,
    photosState: State<List<CameraBrowser.Photo>>,
    selected: MutableState<Set<Long>>,
    autoScrollDirection: MutableState<Float>,
    scope: PointerInputScope
) {
    // Dragging within this distance of the top or bottom edge scrolls the grid
    val edge = with(scope) { 110.dp.toPx() }
    scope.detectDragGesturesAfterLongPress(
        onDragStart = { offset ->
            pointer.value = offset
            val index = itemIndexAt(gridState, offset)
            if (index != null) {
                dragAnchor.value = index
                // Selection as it stood before the drag, handed to every later extendTo call.
                baseSelection.value = currentState.value
                dragSelect.value = true
                extendTo(photosState, dragAnchor, baseSelection, selected, index)
            }
        },
        onDragEnd = { dragSelect.value = false; autoScrollDirection.value = 0f; dragAnchor.value = null },
        onDragCancel = { dragSelect.value = false; autoScrollDirection.value = 0f; dragAnchor.value = null },
        onDrag = { change, _ ->
            change.consume()
            pointer.value = change.position
            autoScrollDirection.value = when {
                // The sign gives the direction. For example, at density 2 the edge is 220 px, so y
                // = 100 gives -22 and y = 500 gives 0.
                change.position.y < edge -> -22f
                change.position.y > scope.size.height - edge -> 22f
                else -> 0f
            }
            extendTo(photosState, dragAnchor, baseSelection, selected, itemIndexAt(gridState, change.position))
        },
    )
}
