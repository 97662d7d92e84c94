/*
 * Renders the conversation: a header row, a welcome placeholder and the scrolling message list
 * with its reasoning, search activity, sources, version switcher and per-message actions.
 * ChatMessages keeps a followReply flag that decides whether the list keeps jumping to the footer
 * while a reply grows. Scrolling, drags, version changes, the reasoning toggle and the jump-down
 * button all read or reset that flag. A selectionFocus id records which message text holds a
 * selection and is handed to the list's tap handler and the edit action. A sources sheet slides
 * over the list's bottom whenever shownSources is non-empty.
 */
package com.prinorio.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

private val Muted = Color(0xFF8C8C8C)
private val Bubble = Color(0xFF2A2F3A)

/** Moves one message to its previous (-1) or next (1) version. */
internal fun moveVersion(
    focus: FocusManager,
    onAction: (ChatAction) -> Unit,
    followReply: MutableState<Boolean>,
    id: String,
    offset: Int,
) {
    // Focus is cleared before the action goes out, so no focused text or selection is left on
    // content that the version change replaces.
    focus.clearFocus()
    // The messages below change in place, so the list stays where the user is reading.
    followReply.value = false
    // The offset is passed through unchanged; the version buttons below only send -1 or 1.
    onAction(ChatAction.MoveVersion(id, offset))
}

/**
 * A fixed 56dp bar whose title takes all width left between the menu button and the two right-hand
 * buttons, so a long title ellipsizes on one line.
 */
@Composable
internal fun ChatHeader(
    title: String,
    muted: Boolean,
    onHistory: () -> Unit,
    onMute: () -> Unit,
    onNew: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphButton(Glyph.Menu, onHistory)
        Text(
            title,
            Modifier.weight(1f),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The same onMute callback is used in both states; only the glyph follows the muted flag.
        GlyphButton(if (muted) Glyph.Mute else Glyph.Speaker, onMute)
        GlyphButton(Glyph.NewChat, onNew)
    }
}

/**
 * The caller's modifier comes first, so the caller decides size and placement while the content
 * stays centred both ways.
 */
@Composable
internal fun ChatWelcome(hasImage: Boolean, modifier: Modifier) {
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(painterResource(R.drawable.welcome_whale), null, Modifier.size(96.dp))
        // The greeting changes once an image is attached, prompting for a question about it.
        Text(
            if (hasImage) "图片已添加，说说你想了解什么" else "你好，有什么可以帮你？",
            Modifier.padding(top = 16.dp),
            color = Color.White,
            fontSize = 18.sp,
        )
    }
}

/**
 * The list composable. Scroll following, the selection id and the sources sheet are local states
 * remembered here, while every change to messages goes out through onAction.
 */
@Composable
internal fun ChatMessages(
    state: ChatUiState,
    modifier: Modifier,
    onAction: (ChatAction) -> Unit,
    openAttachment: (Attachment) -> Unit,
    beginEdit: (Message) -> Unit,
) {
    val messages = state.messages
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val clipboard = LocalClipboardManager.current
    // Starts true, so a freshly shown conversation follows its end until something resets it.
    val followReply = remember { mutableStateOf(true) }
    // The id of the message whose text holds a selection, or null.
    val selectionFocus = remember { mutableStateOf<Any?>(null) }
    // An empty list means the sources sheet is hidden; showSources is the only holder built on it.
    val shownSources = remember { mutableStateOf(emptyList<ChatSource>()) }
    val showSources = remember { ShownSourcesUpdater(shownSources) }
    val stopFollowing = remember { ResetFollowReplyAction(followReply) }
    // The footer after the last message is the end the list scrolls to.
    val end = messages.size
    // snapshotFlow emits only when the pair differs from the last emission, so the collector sees
    // changes of scrolling or reachability, not every frame.
    LaunchedEffect(list) {
        snapshotFlow { list.isScrollInProgress to list.canScrollForward }
            .collect(ScrollFollowCollector(Ref.BooleanRef(), followReply))
    }
    // Drag interactions on the list go to a collector that is also handed followReply.
    LaunchedEffect(list) { list.interactionSource.interactions.collect(DragStartCollector(followReply)) }
    // A sent message or another conversation brings the end into view and follows it again.
    LaunchedEffect(state.activeId, end) { scrollToEndAndFollow(list, end, followReply) }
    val last = messages.lastOrNull()
    // While the reply grows the end stays in view, unless the user scrolled away.
    LaunchedEffect(last?.text?.length, last?.reasoning?.length, last?.sources?.size) {
        if (followReply.value) list.scrollToItem(end)
    }
    // Rebuilt only when messages no longer equals the previous list, so unchanged recompositions
    // reuse the same key and content-type functions.
    val keys = remember(messages) { ItemKeyAt(messageIdGetter, messages) }
    val contentTypes = remember(messages) { ItemContentTypeAt(NullContentType, messages) }
    Box(modifier.fillMaxWidth()) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .pointerInput(Unit) { awaitEachGesture { awaitTapFocusGesture(selectionFocus, focus) } },
            state = list,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            items(messages.size, keys, contentTypes) { index ->
                val message = messages[index]
                val user = message.role == "user"
                // Only the last message can stream, and only when it is not the user's; a trailing
                // user prompt while generating shows no streaming state.
                val streaming = state.generating && index == messages.lastIndex && !user
                // Focus on the text means a selection is active there.
                val selectable = Modifier.onFocusChanged {
                    if (it.hasFocus) {
                        selectionFocus.value = message.id
                    } else if (selectionFocus.value == message.id) {
                        selectionFocus.value = null
                    }
                }
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalAlignment = if (user) Alignment.End else Alignment.Start,
                ) {
                    // Each attachment is a one-line chip capped at 240dp that opens the attachment
                    // on tap.
                    message.attachments.forEach { attachment ->
                        Text(
                            attachment.name,
                            Modifier
                                .padding(bottom = 4.dp)
                                .widthIn(max = 240.dp)
                                .border(1.dp, Muted, RoundedCornerShape(8.dp))
                                .clickable { openAttachment(attachment) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Blank reasoning draws no block at all, not even the toggle line.
                    if (message.reasoning.isNotBlank()) {
                        // Keyed on the message id and saveable, so each message keeps its own
                        // expanded state across recreation and starts expanded.
                        var expanded by rememberSaveable(message.id) { mutableStateOf(true) }
                        // Rounds up to whole seconds: 1500 ms gives 2, 1000 gives 1, 1 gives 1 and
                        // 0 gives 0.
                        val seconds = message.reasoningMillis?.let { (it + 999) / 1000 }
                        Text(
                            when {
                                streaming && message.text.isEmpty() -> "思考中…"
                                seconds != null -> "已深度思考（用时 $seconds 秒）"
                                else -> "已深度思考"
                            } + if (expanded) " · 收起" else " · 展开",
                            Modifier.clickable {
                                // Following stops first, so growing the streamed reply does not
                                // pull the list away from the block the user just toggled.
                                stopFollowing()
                                expanded = !expanded
                            }.padding(vertical = 4.dp),
                            color = Muted,
                            fontSize = 13.sp,
                        )
                        if (expanded) {
                            Text(
                                message.reasoning,
                                Modifier.padding(start = 8.dp, bottom = 6.dp),
                                color = Muted,
                                fontSize = (state.fontSize - 2).sp,
                            )
                        }
                    }
                    // A SEARCH row lists its queries joined by a separator; an OPEN row names the
                    // first source's site, or nothing if it has no sources.
                    message.searchActivity.forEach { activity ->
                        val what = when (activity.kind) {
                            ChatSearchKind.SEARCH -> "搜索：" + activity.queries.joinToString("、")
                            ChatSearchKind.OPEN -> "阅读：" + activity.sources.firstOrNull()?.displaySite().orEmpty()
                        }
                        // Running activities end in an ellipsis and finished ones show their
                        // result count; a row with no sources is not clickable.
                        Text(
                            what + if (activity.completed) "（${activity.sources.size} 个结果）" else "…",
                            Modifier.clickable(enabled = activity.sources.isNotEmpty()) { showSources(activity.sources) }
                                .padding(vertical = 2.dp),
                            color = Muted,
                            fontSize = 13.sp,
                        )
                    }
                    // The focus modifier sits on the selection container, so gaining or losing a
                    // selection updates selectionFocus.
                    SelectionContainer(selectable) {
                        Text(
                            message.text.ifEmpty { if (streaming) "…" else "" },
                            if (user) {
                                Modifier
                                    .widthIn(max = 300.dp)
                                    .background(Bubble, RoundedCornerShape(16.dp))
                                    .padding(horizontal = 14.dp, vertical = 10.dp)
                            } else {
                                Modifier
                            },
                            color = Color.White,
                            fontSize = state.fontSize.sp,
                            lineHeight = (state.fontSize * 1.5f).sp,
                        )
                    }
                    // The sources row shows at most three site icons but counts every source, and
                    // opens the full list on tap.
                    if (message.sources.isNotEmpty()) {
                        Row(
                            Modifier.padding(top = 6.dp).clickable { showSources(message.sources) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            message.sources.take(3).forEach { SearchSiteIcon(it, 18.dp, Modifier.padding(end = 2.dp)) }
                            Text("${message.sources.size} 个来源", Modifier.padding(start = 4.dp), color = Muted, fontSize = 13.sp)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null result means the message has a single version, so no switcher is
                        // drawn.
                        state.versions(message.id)?.let { version ->
                            val change = remember(message) { VersionChangeListener(message, focus, onAction, followReply) }
                            // Versions are 1-based: at 2 / 3 both arrows work, at 1 / 3 only the
                            // right one; both are disabled while generating.
                            GlyphButton(Glyph.CaretLeft, { change(-1) }, enabled = version.index > 1 && !state.generating)
                            Text("${version.index} / ${version.total}", color = Muted, fontSize = 13.sp)
                            GlyphButton(Glyph.CaretRight, { change(1) }, enabled = version.index < version.total && !state.generating)
                        }
                        // The streaming message shows no actions until it finishes.
                        if (!streaming) {
                            // Each action object is remembered per message, so it is rebuilt only
                            // when that message changes.
                            GlyphButton(Glyph.Copy, remember(message) { CopyTextAction(clipboard, message) })
                            if (user) {
                                GlyphButton(
                                    Glyph.Edit,
                                    remember(message) { EditOrClearAction(selectionFocus, focus, beginEdit, message) },
                                    enabled = !state.generating,
                                )
                            } else {
                                GlyphButton(Glyph.Speaker, remember(message) { ReadAction(onAction, message) })
                            }
                            // On a prompt whose reply failed too, so it can be asked again.
                            if (index == messages.lastIndex) {
                                GlyphButton(Glyph.Retry, remember(message) { RegenerateAction(onAction, message) }, enabled = !state.generating)
                            }
                        }
                    }
                }
            }
            // The footer is the scroll target at index messages.size; its key must differ from
            // every message key, since LazyColumn needs unique keys.
            item(key = "end") { Spacer(Modifier.height(8.dp)) }
        }
        // The jump button shows only while following is off and there is still content below the
        // viewport.
        if (!followReply.value && list.canScrollForward) {
            GlyphButton(
                Glyph.CaretDown,
                { scope.launch { scrollToEndAndFollow(list, end, followReply) } },
                Modifier.align(Alignment.BottomCenter).background(Bubble, RoundedCornerShape(16.dp)),
            )
        }
        // The sheet overlays the list's bottom, caps at 360dp and scrolls its own content.
        val sources = shownSources.value
        if (sources.isNotEmpty()) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .background(Color(0xFF1E1E1E), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("来源", Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.SemiBold)
                    // Closing passes an empty list, and the sheet is drawn only while the list is
                    // non-empty.
                    GlyphButton(Glyph.Close, { showSources(emptyList()) })
                }
                // Remembered per onAction, so the opener is rebuilt only when the callback
                // changes.
                val openSource = remember(onAction) { OpenSourceAction(onAction) }
                sources.forEach { source ->
                    Row(
                        Modifier.fillMaxWidth().clickable { openSource(source.url) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SearchSiteIcon(source, 24.dp)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(source.title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(source.displaySite(), color = Muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
