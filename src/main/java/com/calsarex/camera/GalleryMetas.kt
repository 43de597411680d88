/*
 * Loads metadata for each URI in list order, passing its index as the frame, starting at 0.
 */
package com.calsarex.camera

import android.content.Context
import android.net.Uri
import com.calsarex.camera.util.LocalImageMeta

internal suspend fun galleryMetas(viewModel: MainViewModel, ctx: Context, uris: List<Uri>): List<LocalImageMeta> =
    uris.mapIndexed { index, uri -> viewModel.galleryMeta(ctx, uri, index) }
