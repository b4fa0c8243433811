/*
 * Shows setup guides fetched through the view model, either as a list of cards or as one guide's
 * numbered steps. openId picks the mode: tapping a card sets it, Back clears it, and it is saved
 * across recreation. The guide list itself is fetched again each time the screen enters
 * composition. Screenshots load one per step on the IO dispatcher.
 */
package com.qualetix.totp

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.qualetix.totp.data.remote.SetupGuide
import com.qualetix.totp.domain.brand.BrandCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Setup guides from the vault service; a tapped guide shows its steps with their screenshots.
 */
@Composable
internal fun GuidesScreen(viewModel: AccountsViewModel, snackbarHostState: SnackbarHostState) {
    var guides by remember { mutableStateOf<List<SetupGuide>>(emptyList()) }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Runs once per entry into composition; a failure leaves the list empty and shows a snackbar.
    LaunchedEffect(Unit) {
        viewModel.loadGuides { result ->
            result.onSuccess { guides = it }
                .onFailure { scope.launch { showGuidesErrorSnackbar(snackbarHostState, it.message ?: "Не удалось выполнить запрос.") } }
        }
    }
    // Active only while a guide is open, so Back first returns to the list and only then leaves
    // the screen.
    BackHandler(enabled = openId != null) { openId = null }
    // This is null until the guides have loaded, or when the saved id is not among them, and in
    // both cases the list view is shown.
    val open = guides.find { it.id == openId }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        if (open == null) {
            Text("Инструкции", style = MaterialTheme.typography.titleLarge)
            guides.forEach { guide ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { openId = guide.id }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(guide.title, style = MaterialTheme.typography.titleMedium)
                        Row { BrandMark(BrandCatalog.resolve(guide.brandKey), 24.dp); Text("${guide.serviceName} · ${guide.section}") }
                        Text(guide.summary)
                        // Tapping the link opens the guide's source URL through the platform URI
                        // handler, outside the app.
                        Text(
                            guide.sourceUrl,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable { uriHandler.openUri(guide.sourceUrl) },
                        )
                    }
                }
            }
        } else {
            Text(open.title, style = MaterialTheme.typography.titleLarge)
            // Steps are numbered from 1 for display, so index 0 shows as 1.
            open.steps.forEachIndexed { index, step ->
                Text("${index + 1}. ${step.title}", style = MaterialTheme.typography.titleMedium)
                Text(step.text)
                step.screenshotUrl?.let { url ->
                    val bitmap by produceState<Bitmap?>(null, url) {
                        // Keyed on the URL, so each step loads its own image once and reloads only
                        // if the URL changes. The value stays null until loading finishes.
                        value = withContext(Dispatchers.IO) { loadGuideImage(url) }
                    }
                    // Nothing is drawn while the image is null, so the text appears first and
                    // screenshots fill in as they arrive.
                    bitmap?.let { Image(it.asImageBitmap(), contentDescription = step.title, modifier = Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}
