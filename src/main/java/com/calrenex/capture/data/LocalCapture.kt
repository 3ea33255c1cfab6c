package com.calrenex.capture.data

import java.io.File

/**
 * The getter re-checks the disk on each read, so a deleted crop falls back at once.
 */
data class LocalCapture(
    val imageFile: File,
    val metadataFile: File,
    val tongueImageFile: File? = null,
    val modelInputFile: File? = null,
) {
    /** The tongue crop when it exists on disk, otherwise the original image. */
    val displayImageFile: File
        get() = tongueImageFile?.takeIf(File::isFile) ?: imageFile
}
