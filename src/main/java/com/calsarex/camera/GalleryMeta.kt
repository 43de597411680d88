package com.calsarex.camera

import android.content.Context
import android.net.Uri
import com.calsarex.camera.util.LocalImageMeta

/**
 * The result is passed through as is, with the frame unchanged.
 */
internal suspend fun galleryMetaOf(viewModel: MainViewModel, ctx: Context, uri: Uri, frame: Int): LocalImageMeta =
    viewModel.galleryMeta(ctx, uri, frame)
