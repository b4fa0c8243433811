/*
 * Shows every stored account with its live one-time code, a search box and buttons to the other
 * screens. The screen copies the view model's accounts into a local snapshot list and filters it
 * by the search text. It then hands the result, a one-second clock and the callbacks to
 * AccountsItemContent, which the LazyColumn calls once per row index. OtpAccountCard draws a
 * single row from the clock value, and BrandMark adds the service image. Reordering is offered
 * only while the search box is blank, since only then do the row indices match the local list.
 */
package com.qualetix.totp

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.qualetix.totp.data.sync.FREE_SYNC_LIMIT
import com.qualetix.totp.domain.brand.BrandAsset
import com.qualetix.totp.domain.brand.BrandCatalog
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.TotpGenerator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The account list with live codes; AccountsItemContent draws each row.
 */
@Composable
internal fun AccountsScreen(
    viewModel: AccountsViewModel,
    snackbarHostState: SnackbarHostState,
    navigate: (AppScreen) -> Unit,
    onEditAccount: (String) -> Unit,
) {
    val accounts by viewModel.accounts.collectAsStateWithLifecycle()
    val securitySettings by viewModel.securitySettings.collectAsStateWithLifecycle()
    val session by viewModel.remoteSession.collectAsStateWithLifecycle()
    val profile by viewModel.accountProfile.collectAsStateWithLifecycle()
    val conflicts by viewModel.conflicts.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val generator = remember { TotpGenerator() }
    // Whole seconds since the epoch. The loop below rewrites it every second, and each change
    // recomposes the rows so codes and countdowns stay current.
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    LaunchedEffect(Unit) {
        while (true) {
            now.longValue = System.currentTimeMillis() / 1_000
            delay(1_000)
        }
    }
    val query = remember { mutableStateOf("") }
    val displayAccounts = remember { mutableStateListOf<OtpAccount>() }
    // Copying the accounts, rather than showing them directly, gives drag reordering a list it can
    // change locally. Every new emission from the view model replaces that local order.
    LaunchedEffect(accounts) {
        displayAccounts.clear()
        displayAccounts.addAll(accounts)
    }
    // Without Pro a signed-in vault syncs only the oldest FREE_SYNC_LIMIT accounts.
    val freeLimitedIds = if (session != null && profile?.isPro != true) {
        // Sorting by creation time puts the oldest first, so dropping the first FREE_SYNC_LIMIT
        // leaves the rest. With a limit of 3 and five accounts, the ids of the two newest are
        // flagged.
        accounts.sortedBy { it.createdAtMillis }.drop(FREE_SYNC_LIMIT).map { it.id }.toSet()
    } else {
        emptySet()
    }
    // A query of only spaces counts as blank, so it shows the full list and keeps reordering on.
    val canReorder = query.value.isBlank()
    // An account matches when its issuer or label contains the trimmed query, ignoring case. A
    // null issuer is skipped, so the label alone decides.
    val items: List<OtpAccount> = if (canReorder) displayAccounts else displayAccounts.filter { account ->
        listOfNotNull(account.issuer, account.label).any { it.contains(query.value.trim(), ignoreCase = true) }
    }
    val content = AccountsItemContent(
        items = items,
        freeLimitedIds = freeLimitedIds,
        canReorder = canReorder,
        displayAccounts = displayAccounts,
        onReorder = viewModel::reorderAccounts,
        dragStepPx = with(LocalDensity.current) { 72.dp.toPx() },
        generator = generator,
        securitySettings = securitySettings,
        onLockedCardClick = { navigate(AppScreen.Sync) },
        onEditClick = onEditAccount,
        onDeleteClick = { id ->
            viewModel.deleteAccount(id)
            scope.launch { showAccountDeletedSnackbar(snackbarHostState) }
        },
        draggedAccountId = remember { mutableStateOf(null) },
        dragOffsetY = remember { mutableFloatStateOf(0f) },
        now = now,
        query = query,
    )
    Column {
        FlowRow {
            TextButton(onClick = { navigate(AppScreen.AddManual) }) { Text("Добавить вручную") }
            TextButton(onClick = { navigate(AppScreen.ScanQr) }) { Text("QR из изображения") }
            TextButton(onClick = { navigate(AppScreen.Sync) }) { Text("Синхронизация") }
            TextButton(onClick = { navigate(AppScreen.Settings) }) { Text("Настройки") }
            TextButton(onClick = { navigate(AppScreen.Guides) }) { Text("Инструкции") }
            if (conflicts.isNotEmpty()) TextButton(onClick = { navigate(AppScreen.Conflicts) }) { Text("Конфликты") }
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            label = { Text("Поиск") },
            singleLine = true,
        )
        // Tested against all accounts, not the filtered items, so a search with no matches shows
        // an empty list without this message.
        if (accounts.isEmpty()) {
            Text("Аккаунтов пока нет.", Modifier.padding(16.dp))
        }
        LazyColumn {
            // Keys are account ids, so a row keeps its state when the list is reordered or
            // filtered.
            items(
                count = items.size,
                key = AccountsItemKey({ _, account -> account.id }, items),
                contentType = AccountsItemContentType(items),
            ) { index -> content(this, index) }
        }
    }
}

/**
 * One account: brand mark, issuer and label, and the current code with the seconds it has left.
 */
@Composable
internal fun OtpAccountCard(
    account: OtpAccount,
    nowSeconds: Long,
    generator: TotpGenerator,
    clearClipboard: Boolean,
    canReorder: Boolean,
    showFreeLimitedBadge: Boolean,
    query: String,
    modifier: Modifier,
    dragHandleModifier: Modifier,
    onLockedCardClick: () -> Unit,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    val context = LocalContext.current
    // The activity's scope, so the clipboard is still cleared after the user leaves the list.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // A Pro-locked card shows no code, and tapping anywhere on it calls onLockedCardClick.
    val cardModifier = if (account.proLocked) modifier.clickable(onClick = onLockedCardClick) else modifier
    Card(cardModifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The issuer is tried first and the label second; when neither resolves, BrandMark
            // draws nothing.
            BrandMark(BrandCatalog.resolve(account.issuer) ?: BrandCatalog.resolve(account.label), 32.dp)
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(account.issuer ?: account.label, style = MaterialTheme.typography.titleMedium)
                // The label gets its own line only when the issuer took the title, so it is never
                // shown twice.
                if (account.issuer != null) Text(account.label, style = MaterialTheme.typography.bodySmall)
                if (account.proLocked) {
                    Text("Доступно в Pro", color = MaterialTheme.colorScheme.primary)
                } else {
                    // Recomputed on every recomposition from the shared clock, so a new code
                    // appears within a second of the period turning over.
                    val code = generator.generate(
                        secretBase32 = account.secretBase32,
                        timestampMillis = nowSeconds * 1_000,
                        periodSeconds = account.periodSeconds,
                        digits = account.digits,
                        algorithm = account.algorithm,
                    )
                    Text(
                        code,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.clickable(onClick = CopyCurrentCodeAction(context, code, clearClipboard, scope)),
                    )
                    // Seconds left in the current period. With a 30-second period at 65 s this
                    // shows 30 - 5 = 25, and exactly on a boundary it shows 30, so the value runs
                    // from the full period down to 1, never 0.
                    Text("Осталось ${account.periodSeconds - nowSeconds % account.periodSeconds} с", style = MaterialTheme.typography.bodySmall)
                }
                if (showFreeLimitedBadge) {
                    Text("Не синхронизируется без Pro", color = MaterialTheme.colorScheme.error)
                }
                // Under the text rather than beside it, so the code and names keep the card's width.
                Row {
                    TextButton(onClick = onEditClick) { Text("Изменить") }
                    TextButton(onClick = onDeleteClick) { Text("Удалить") }
                }
            }
            // The handle exists only when reordering is allowed, so dragHandleModifier has nothing
            // to attach to while a search is active.
            if (canReorder) Text("≡", dragHandleModifier.padding(8.dp), style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * The service's placeholder mark from BrandCatalog, when it has one.
 */
@Composable
internal fun BrandMark(brand: BrandAsset?, size: Dp) {
    val context = LocalContext.current
    // getIdentifier returns 0 when the package has no drawable of that name, so a missing resource
    // and a null brand both end up at 0.
    val id = brand?.let { context.resources.getIdentifier(it.resourceName, "drawable", context.packageName) } ?: 0
    // For id 0 no Image is emitted at all, so the row takes no space for a mark.
    if (id != 0) Image(painterResource(id), contentDescription = brand?.key, modifier = Modifier.size(size))
}

/**
 * Moves one element of the list from one index to another.
 */
internal fun move(list: SnapshotStateList<OtpAccount>, from: Int, to: Int) {
    // The element is removed first, so to is an index in the shortened list. Moving 0 to 2 in [A,
    // B, C] removes A to leave [B, C], then inserts it at 2 to give [B, C, A]; an index outside
    // the list throws.
    list.add(to, list.removeAt(from))
}
