package com.calsarex.camera.net

/**
 * Whether the home screen shows the update nudge: only for an available,
 * non-required update that is neither dismissed nor currently snoozed.
 */
object UpdateNudge {

    /**
     * Required updates never nudge here; any one of the three conditions suppresses it.
     */
    fun show(
        state: AppUpdateState,
        dismissed: Boolean,
        snoozedNow: Boolean,
    ): Boolean =
        state is AppUpdateState.Available && !state.required && !dismissed && !snoozedNow
}
