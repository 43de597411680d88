package com.calsarex.camera.capture

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore

/** See [ShootSessionStore]. */
internal val Context.shootSessionDataStore by preferencesDataStore(
    name = "active_shoot_session",
    corruptionHandler = ReplaceFileCorruptionHandler { corruption ->
        ShootSessionStore.recoverCorruption(corruption)
    },
)
