/*
 * Feeds generated PNG images to the QR-from-image import: one blank image and one encoding an
 * otpauth URI. It checks the error message for the first, and the success message and the added
 * account for the second. png draws a ZXing matrix into a 240-pixel bitmap in the cache directory.
 * pick answers the GET_CONTENT request that the screen starts with that file's URI.
 */
package com.qualetix.totp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap compress and decode real pixels, which the QR reader needs.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanQrTest : AppTest() {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun png(name: String, text: String?): Uri {
        val size = 240
        // A null text leaves the matrix null, so every pixel comes out white.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        // The index maps row by row to x = it % size and y = it / size. For example, index 241
        // gives x 1 and y 1.
        val pixels = IntArray(size * size) { if (matrix?.get(it % size, it / size) == true) Color.BLACK else Color.WHITE }
        val file = File(compose.activity.cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun pick(uri: Uri, expected: String) {
        compose.onNodeWithText("Выбрать изображение").performClick()
        // Result delivery runs on the UI thread, where the activity expects it.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            val request = activity.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            // RESULT_OK carries the file URI as the picked image.
            activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForText(expected)
    }

    @Test
    fun imageWithoutQrShowsScanErrorAndImageWithTotpQrAddsTheAccount() {
        compose.onNodeWithText("QR из изображения").performClick()
        // A blank image fails to decode and leaves an error shown on screen.
        pick(png("blank.png", null), "Не удалось прочитать QR-код из изображения.")
        pick(png("qr.png", "otpauth://totp/GitHub:octocat?secret=JBFHX9CSUMMI2IFV&issuer=GitHub"), "Код добавлен.")
        // The label from the URI now appears in the list.
        compose.waitForText("octocat")
    }
}
