package com.calsarex.camera

import android.content.Context
import android.net.Uri

/**
 * The result is passed through as is, null included, with the frame unchanged.
 */
internal suspend fun galleryMetaOf(viewModel: MainViewModel, ctx: Context, uri: Uri, frame: Int): GalleryMeta? =
    viewModel.galleryMeta(ctx, uri, frame)
