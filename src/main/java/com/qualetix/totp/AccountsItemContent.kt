/*
 * Renders one row of a lazy account list as an OtpAccountCard and, when canReorder is set, adds
 * long-press drag reordering to the card's drag handle. Rows share Compose state: the dragged
 * account id, its vertical drag offset, the current time and the search query. Each time the drag
 * crosses dragStepPx, the account moves one slot in displayAccounts and the offset is reduced by
 * one step. onDragEnd passes the final id order to onReorder, while onDragCancel only clears the
 * drag state.
 */
package com.qualetix.totp

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import com.qualetix.totp.data.settings.SecuritySettings
import com.qualetix.totp.domain.totp.OtpAccount
import com.qualetix.totp.domain.totp.TotpGenerator

/**
 * Implements the (LazyItemScope, Int) item-content lambda type, so one instance can serve every
 * index of the list.
 */
internal class AccountsItemContent(
    private val items: List<OtpAccount>,
    private val freeLimitedIds: Set<String>,
    private val canReorder: Boolean,
    private val displayAccounts: SnapshotStateList<OtpAccount>,
    private val onReorder: (List<String>) -> Unit,
    private val dragStepPx: Float,
    private val generator: TotpGenerator,
    private val securitySettings: SecuritySettings,
    private val onLockedCardClick: () -> Unit,
    private val onEditClick: (String) -> Unit,
    private val onDeleteClick: (String) -> Unit,
    private val draggedAccountId: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
    private val now: MutableLongState,
    private val query: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The account is read from items by position, but moves act on displayAccounts, so the
            // row is located there by id; an index outside items throws.
            val account = items[index]
            // The badge shows only when the id is in freeLimitedIds and the account is not already
            // proLocked.
            val isFreeLimited = freeLimitedIds.contains(account.id) && !account.proLocked
            val isDragging = draggedAccountId.value == account.id
            val dragModifier = if (canReorder) {
                // Keying pointerInput on displayAccounts and account.id restarts the gesture
                // detector when either changes, so the callbacks never act on a stale account.
                Modifier.pointerInput(displayAccounts, account.id) {
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            draggedAccountId.value = account.id
                            dragOffsetY.value = 0f
                        },
                        onDragEnd = {
                            draggedAccountId.value = null
                            dragOffsetY.value = 0f
                            onReorder(displayAccounts.map { it.id })
                        },
                        onDragCancel = {
                            draggedAccountId.value = null
                            dragOffsetY.value = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragOffsetY.value += dragAmount.y
                            val currentIndex = displayAccounts.indexOfFirst { it.id == account.id }
                            if (currentIndex == -1) return@detectDragGesturesAfterLongPress
                            when {
                                // Example: with dragStepPx 100 and an offset of 130, the account
                                // moves down one slot and the offset drops to 30, keeping the card
                                // near the finger; the last item cannot move further down.
                                dragOffsetY.value > dragStepPx && currentIndex < displayAccounts.lastIndex -> {
                                    move(displayAccounts, currentIndex, currentIndex + 1)
                                    dragOffsetY.value -= dragStepPx
                                }

                                // This mirrors the downward case for upward drags, and the first
                                // item cannot move higher.
                                dragOffsetY.value < -dragStepPx && currentIndex > 0 -> {
                                    move(displayAccounts, currentIndex, currentIndex - 1)
                                    dragOffsetY.value += dragStepPx
                                }
                            }
                        }
                    )
                }
            } else {
                // Without reordering, the handle gets a plain Modifier and no gesture detection.
                Modifier
            }
            OtpAccountCard(
                account = account,
                nowSeconds = now.longValue,
                generator = generator,
                clearClipboard = securitySettings.clearClipboard,
                canReorder = canReorder,
                showFreeLimitedBadge = isFreeLimited,
                query = query.value,
                modifier = Modifier
                    .offset {
                        // Only the dragged card is shifted, by the offset truncated toward zero;
                        // zIndex 1 draws it above its neighbours.
                        IntOffset(0, if (isDragging) dragOffsetY.value.toInt() else 0)
                    }
                    .zIndex(if (isDragging) 1f else 0f),
                dragHandleModifier = dragModifier,
                onLockedCardClick = onLockedCardClick,
                onEditClick = { onEditClick(account.id) },
                onDeleteClick = { onDeleteClick(account.id) }
            )
        }
    }
}
