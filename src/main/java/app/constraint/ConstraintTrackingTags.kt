package app.constraint

import androidx.work.Logger

object ConstraintTrackingTags {
    /**
     * This is one shared tag, built with WorkManager's own tag prefix.
     */
    @JvmField
    val tag: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")
}
