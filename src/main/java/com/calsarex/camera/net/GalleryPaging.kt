package com.calsarex.camera.net

/**
 * Paging-state merge for the gallery. Pure and deterministic.
 */
object GalleryPaging {

    /**
     * Merge a freshly-fetched [incoming] page into the gallery [current]. Dedupes by [GalleryPhotoDto.id]:
     *
     * ●  Replace: the incoming page leads, followed by the current photos that are not in it.
     * ●  Merge: current photos are swapped in place for their incoming versions, and incoming
     *    photos not yet present are appended behind.
     */
    fun merge(current: List<GalleryPhotoDto>, incoming: List<GalleryPhotoDto>, replace: Boolean): List<GalleryPhotoDto> {
        // With duplicate ids in incoming, associateBy keeps the last copy, while distinctBy keeps
        // the first.
        val incomingById = incoming.associateBy { it.id }
        if (replace) {
            val page = incoming.distinctBy { it.id }
            // Earlier-loaded photos stay behind the fresh page, so replacing never drops them.
            val loaded = current.filter { it.id !in incomingById }
            return page + loaded
        }
        val currentIds = current.mapTo(HashSet()) { it.id }
        // Current order is kept: current [a, b] and incoming [b', c] give [a, b', c].
        return current.map { incomingById[it.id] ?: it } + incoming.filter { it.id !in currentIds }.distinctBy { it.id }
    }

    /**
     * Pairs each photo with whether its content hash is among [phoneOriginHashes].
     */
    fun wholeEventGallery(photos: List<GalleryPhotoDto>, phoneOriginHashes: Set<String>): List<Pair<GalleryPhotoDto, Boolean>> =
        photos.map { Pair(it, it.contentHash != null && it.contentHash in phoneOriginHashes) }
}
