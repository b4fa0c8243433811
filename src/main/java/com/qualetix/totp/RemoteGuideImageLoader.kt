/*
 * Fetches an image from a URL and decodes it into a Bitmap, giving null on any thrown failure.
 */
package com.qualetix.totp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal fun loadRemoteGuideImage(url: String): Bitmap? =
    runCatching {
        URL(url).openStream().use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }.getOrNull()
