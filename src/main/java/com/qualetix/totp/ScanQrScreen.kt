/*
 * Lets the user pick an image, reads a QR code from it off the main thread and adds the otpauth
 * account it describes. A picked Uri goes through three steps in order. readQrText decodes the
 * pixels on the screen's single-thread executor, then the view model parses the text into a draft,
 * then addDraft stores it. Each step's failure ends the chain with its own snackbar, and success
 * returns to the account list.
 */
package com.qualetix.totp

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

/**
 * Adds an account from an otpauth:// QR code in an image the user picks.
 */
@Composable
internal fun ScanQrScreen(
    viewModel: AccountsViewModel,
    snackbarHostState: SnackbarHostState,
    navigate: (AppScreen) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One worker thread per screen instance, kept across recompositions, so decoding never blocks
    // the main thread and two scans run one after the other.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Keyed on the remembered executor, so ExecutorDisposable's disposal runs once, when the
    // screen leaves composition.
    DisposableEffect(executor) { ExecutorDisposable(executor) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Any throwable from opening, decoding or reading the image becomes the scan-error
            // snackbar, and nothing after this line runs.
            val text = runCatching { withContext(executor.asCoroutineDispatcher()) { readQrText(context, uri) } }
                .getOrElse { return@launch showScanError(snackbarHostState, it) }
            val draft = viewModel.parseOtpUri(text)
                .getOrElse { return@launch showQrRecognitionFailureMessage(snackbarHostState, it) }
            viewModel.addDraft(draft) { result ->
                result.onSuccess {
                    navigate(AppScreen.Accounts)
                    // Launched in the view model's scope because the navigate call above removes
                    // this screen from composition and cancels its own scope, which would cut the
                    // snackbar off.
                    viewModel.viewModelScope.launch { showCodeAddedSnackbar(snackbarHostState) }
                }.onFailure { scope.launch { showQrAddFailureMessage(snackbarHostState, it) } }
            }
        }
    }
    Button(onClick = { picker.launch("image/*") }, Modifier.padding(16.dp)) { Text("Выбрать изображение") }
}

/**
 * Decodes the image and reads its QR code; an unreadable image or one without a QR code throws
 * NotFoundException, whose message is null.
 */
internal fun readQrText(context: Context, uri: Uri): String {
    // Both a Uri the resolver cannot open and data that decodeStream cannot turn into a bitmap end
    // in the same not-found exception.
    val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        ?: throw NotFoundException.getNotFoundInstance()
    // One ARGB int per pixel, copied row by row with the width as stride; a 4000 by 3000 photo
    // needs 12,000,000 ints, about 48 MB.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // TRY_HARDER makes the reader search the image more thoroughly at the cost of time.
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
}
