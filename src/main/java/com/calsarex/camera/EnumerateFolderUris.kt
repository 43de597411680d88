package com.calsarex.camera

import android.content.Context
import android.net.Uri

/** Lists the images in the granted folder tree. */
internal suspend fun enumerateFolderUris(viewModel: MainViewModel, ctx: Context, treeUri: Uri): List<Uri> =
    viewModel.enumerateFolderImages(ctx, treeUri)
