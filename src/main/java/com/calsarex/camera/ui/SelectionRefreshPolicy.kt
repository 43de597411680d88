package com.calsarex.camera.ui

/**
 * Decides how the selection set is pruned when a gallery refresh
 * replaces the in-memory photo list.
 *
 *  - **initial load** (`isInitial = true`): keep only selected ids that
 *    are in [currentHandles].
 *  - **subsequent refresh** (`isInitial = false`): keep only selected ids
 *    that are in [currentHandles] but were not in [preRefreshHandles].
 *
 * Pure function.
 */
internal object SelectionRefreshPolicy {

    fun prune(
        selected: Set<Long>,
        currentHandles: Set<Long>,
        preRefreshHandles: Set<Long>,
        isInitial: Boolean,
    ): Set<Long> {
        // Example: selected {1,2,3}, current {2,3,4}, pre-refresh {3}. Initial load keeps {2,3}; a
        // refresh keeps only {2}.
        val keepSet = if (isInitial) currentHandles
                      else (currentHandles - preRefreshHandles)
        // Works on a copy, so the caller's set is not mutated.
        return selected.toMutableSet().apply { retainAll(keepSet) }
    }
}
