/*
 * Draws the history drawer, the long-press menu for one entry and the history search page.
 * HistoryDrawer keeps local state for multi-select, renaming and deleting, and sends every change
 * out as a ChatAction through onAction. A long press gives onMenu the row's id, its layout
 * coordinates and a callback that turns a HistoryIcon into renaming, pinning, selecting or
 * deleting. HistoryMenu lists those icons beside an anchor rectangle and reports a pick through
 * its onAction. HistorySearchScreen replaces the list with search results and slides in as
 * progress rises from 0 to 1.
 */
package com.prinorio.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val DrawerBackground = Color(0xFF1A1A1A)
private val Faint = Color(0xFF8C8C8C)

/**
 * Opted in for combinedClickable, which gives each row both a tap and a long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HistoryDrawer(
    state: ChatUiState,
    modifier: Modifier,
    visible: Boolean,
    searchVisible: Boolean,
    onSearch: () -> Unit,
    menuId: String?,
    onMenu: (String, LayoutCoordinates, (HistoryIcon) -> Unit) -> Unit,
    onAction: (ChatAction) -> Unit,
) {
    // Null outside selection; otherwise the ids chosen for PinMany or DeleteMany.
    var selecting by remember { mutableStateOf<Set<String>?>(null) }
    var renaming by remember { mutableStateOf<ChatSummary?>(null) }
    // Ids waiting for the delete confirmation; null while no dialog is open.
    var deleting by remember { mutableStateOf<Set<String>?>(null) }
    // Pinned conversations come first; the sort is stable, so each part keeps its order.
    val sessions = remember(state.summaries) { state.summaries.sortedByDescending { it.pinned } }
    // Closing the drawer ends a selection.
    LaunchedEffect(visible) { if (!visible) selecting = null }
    Column(modifier.background(DrawerBackground).padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "历史对话",
                Modifier.weight(1f).padding(start = 16.dp),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Search is disabled while it is already open or while selecting.
            GlyphButton(Glyph.Magnify, onSearch, enabled = !searchVisible && selecting == null)
            GlyphButton(Glyph.NewChat, { onAction(ChatAction.New) })
        }
        LazyColumn(Modifier.weight(1f)) {
            // Keyed by id, so each row's anchor state follows its conversation when pinning
            // reorders the list.
            items(sessions, key = { it.id }) { session ->
                var anchor by remember { mutableStateOf<LayoutCoordinates?>(null) }
                val selected = selecting
                // && binds tighter than ||: a row is lit while its menu is open, or when it is the
                // active conversation and no selection is running.
                val highlighted = session.id == menuId || session.id == state.activeId && selected == null
                Row(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { anchor = it }
                        .background(if (highlighted) Color(0xFF2A2A2A) else Color.Transparent)
                        .combinedClickable(
                            onLongClickLabel = "更多操作",
                            onLongClick = {
                                anchor?.let { coordinates ->
                                    onMenu(session.id, coordinates) { icon ->
                                        when (icon) {
                                            HistoryIcon.Rename -> renaming = session
                                            HistoryIcon.Pin -> onAction(ChatAction.Pin(session.id))
                                            // Starting a selection from the menu pre-selects this
                                            // row.
                                            HistoryIcon.List -> selecting = setOf(session.id)
                                            // Single deletes also go through the confirmation
                                            // dialog.
                                            HistoryIcon.Delete -> deleting = setOf(session.id)
                                        }
                                    }
                                }
                            },
                        ) {
                            // Outside selection a tap opens the conversation; inside selection it
                            // toggles the row.
                            if (selected == null) {
                                onAction(ChatAction.Select(session.id))
                            } else {
                                // Unticking the last row leaves an empty set, so selection mode
                                // stays on with its pin and delete buttons disabled.
                                selecting = if (session.id in selected) selected - session.id else selected + session.id
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null, so the row's click does the toggling.
                    if (selected != null) Checkbox(session.id in selected, null, Modifier.padding(end = 8.dp))
                    Text(
                        session.title,
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Both tags can show together on one row.
                    if (session.generating) Text("生成中", Modifier.padding(start = 6.dp), color = Accent, fontSize = 12.sp)
                    if (session.pinned) Text("已置顶", Modifier.padding(start = 6.dp), color = Faint, fontSize = 12.sp)
                }
            }
        }
        // Copied to a local so the smart cast holds inside the bar below.
        val selected = selecting
        if (selected != null) {
            // Pins them all when any chosen one is unpinned, otherwise unpins them all.
            val pin = sessions.any { it.id in selected && !it.pinned }
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Counts the chosen ids.
                Text("已选 ${selected.size} 项", Modifier.weight(1f).padding(start = 8.dp), color = Faint)
                TextButton({
                    onAction(ChatAction.PinMany(selected, pin))
                    // Pinning ends the selection at once; deleting ends it only once confirmed.
                    selecting = null
                }, enabled = selected.isNotEmpty()) { Text(if (pin) "置顶" else "取消置顶") }
                // Deleting asks first through the dialog below, which clears the selection on
                // confirm.
                TextButton({ deleting = selected }, enabled = selected.isNotEmpty()) { Text("删除") }
                TextButton({ selecting = null }) { Text("取消") }
            }
        } else {
            // Outside selection the bottom bar opens settings.
            Row(
                Modifier.fillMaxWidth().clickable { onAction(ChatAction.Settings) }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(state.userName, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("设置", color = Accent)
            }
        }
    }
    renaming?.let { session ->
        var title by remember(session.id) { mutableStateOf(session.title) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名对话") },
            text = { OutlinedTextField(title, { title = it }, singleLine = true) },
            confirmButton = {
                TextButton({
                    // The title is sent trimmed; confirm is disabled while it is blank.
                    onAction(ChatAction.Rename(session.id, title.trim()))
                    renaming = null
                }, enabled = title.isNotBlank()) { Text("确定") }
            },
            dismissButton = { TextButton({ renaming = null }) { Text("取消") } },
        )
    }
    deleting?.let { ids ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除对话") },
            text = { Text("删除后无法恢复，对话中的附件也会一并删除。") },
            confirmButton = {
                TextButton({
                    // One id sends Delete, more than one sends DeleteMany; either way the
                    // selection is then cleared.
                    onAction(if (ids.size == 1) ChatAction.Delete(ids.first()) else ChatAction.DeleteMany(ids))
                    deleting = null
                    selecting = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("取消") } },
        )
    }
}

/** The actions for one history entry, next to its row. */
@Composable
internal fun HistoryMenu(
    anchor: IntRect,
    pinned: Boolean,
    onDismiss: () -> Unit,
    onAction: (HistoryIcon) -> Unit,
) {
    // The full-size box catches taps outside the menu and dismisses it, without a ripple.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = null, indication = null, onClickLabel = "关闭菜单", onClick = onDismiss),
    ) {
        // Each entry is counted as 48dp: four icons give 192dp, turned into pixels for comparing
        // with the anchor.
        val menuHeight = with(LocalDensity.current) { (HistoryIcon.entries.size * 48).dp.roundToPx() }
        // Below the entry when it fits, otherwise above it.
        val top = if (anchor.bottom + menuHeight <= constraints.maxHeight) anchor.bottom else anchor.top - menuHeight
        Column(
            Modifier
                .offset { IntOffset(anchor.left + 16.dp.roundToPx(), top.coerceAtLeast(0)) }
                .width(180.dp)
                .background(Color(0xFF2D2D2D), RoundedCornerShape(12.dp)),
        ) {
            HistoryIcon.entries.forEach { icon ->
                Text(
                    when (icon) {
                        HistoryIcon.Rename -> "重命名"
                        // The pin label flips with the entry's current pinned flag.
                        HistoryIcon.Pin -> if (pinned) "取消置顶" else "置顶"
                        HistoryIcon.List -> "多选"
                        HistoryIcon.Delete -> "删除"
                    },
                    Modifier.fillMaxWidth().clickable { onAction(icon) }.padding(horizontal = 16.dp, vertical = 14.dp),
                    color = if (icon == HistoryIcon.Delete) Color(0xFFFF6B6B) else Color.White,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/** Searches titles and message text; entering slides the page in across [edge]. */
@Composable
internal fun HistorySearchScreen(
    loadHistory: suspend (String) -> List<ChatSummary>,
    sessions: List<ChatSummary>,
    edge: Dp,
    open: Boolean,
    progress: Float,
    onClose: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Saved across recreation; the results are not, so they are searched again.
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no search is active, and the plain session list shows instead.
    var results by remember { mutableStateOf<List<ChatSummary>?>(null) }
    val focusRequester = remember { FocusRequester() }
    // Focus is requested each time the page opens, so the keyboard is ready for typing.
    LaunchedEffect(open) { if (open) focusRequester.requestFocus() }
    // Typing cancels the search still running for the previous text.
    LaunchedEffect(query, sessions) { results = if (query.isBlank()) null else loadHistory(query) }
    Column(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // At progress 0 the page is clear and shifted a full edge to the side; at 0.5 with
                // a 300dp edge it is half clear and shifted 150dp; at 1 it sits in place.
                alpha = progress
                translationX = (1f - progress) * edge.toPx()
            }
            .background(DrawerBackground)
            .padding(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.weight(1f).focusRequester(focusRequester),
                enabled = open,
                singleLine = true,
                placeholder = { Text("搜索历史对话") },
            )
            GlyphButton(Glyph.Close, onClose)
        }
        // A blank query shows every session passed in.
        val found = results ?: sessions
        // An empty search result shows this note and an empty list; null results show the sessions
        // instead.
        if (results?.isEmpty() == true) Text("没有找到相关对话", Modifier.padding(16.dp), color = Faint)
        LazyColumn(Modifier.weight(1f)) {
            items(found, key = { it.id }) { summary ->
                Column(Modifier.fillMaxWidth().clickable(enabled = open) { onOpen(summary.id) }.padding(12.dp)) {
                    Text(summary.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (summary.preview.isNotBlank()) {
                        Text(summary.preview, color = Faint, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
