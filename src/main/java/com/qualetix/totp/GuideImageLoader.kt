/*
 * Downloads an image from a URL and decodes it into a Bitmap, returning null if anything throws.
 */
package com.qualetix.totp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal fun loadGuideImage(url: String): Bitmap? =
    runCatching {
        URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
    }.getOrNull()
