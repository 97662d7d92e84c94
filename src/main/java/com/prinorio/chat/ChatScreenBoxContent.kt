/*
 * Builds the chat screen in three layers: a history sidebar at the bottom, the chat pane above it,
 * and overlays for voice recording, history search and a session menu on top. A horizontal drag
 * anywhere on the screen feeds the drawer motion object through startDrag, dragBy and release. Its
 * progress value, from closed 0 to open 1, drives every slide, scale and tint in graphicsLayer
 * blocks, so these redraw without recomposing. The caller owns the MutableState holders for draft,
 * tray, voice mode, menu target and root coordinates; callbacks here write them and the next
 * composition reads them back. Semantics are cleared on whichever layer is covered, so
 * accessibility reaches only the visible one.
 */
package com.prinorio.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Must run inside BoxWithConstraints, because maxWidth and maxHeight size the sidebar, the search
 * screen and the voice overlay.
 */
@Composable
internal fun BoxWithConstraintsScope.ChatScreenBoxContent(
    drawer: HistoryDrawerMotion,
    searchVisible: Boolean,
    editing: Message?,
    state: ChatUiState,
    voiceVisibility: State<Float>,
    outgoingState: State<(ChatAction) -> Unit>,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    historySearchOpen: MutableState<Boolean>,
    onAction: (ChatAction) -> Unit,
    historyMenu: MutableState<HistoryMenuTarget?>,
    attachment: MutableState<Attachment?>,
    voicePanelVisible: State<Boolean>,
    attachmentsOpen: MutableState<Boolean>,
    chatRoot: MutableState<LayoutCoordinates?>,
    draft: MutableState<String>,
    drawerVisible: State<Boolean>,
    voiceMode: MutableState<Boolean>,
    trayProgress: State<Float>,
    compactHeight: Boolean,
    cancelVoiceOnRelease: MutableState<Boolean>,
    searchProgress: State<Float>,
    cancelEdit: () -> Unit,
    startVoiceHold: () -> Unit,
    finishVoiceHold: (Boolean) -> Unit,
    sendDraft: (String) -> Unit,
    closeHistorySearch: () -> Unit,
) {
    // The sidebar takes 82.5% of the available width; at maxWidth 400dp that is 330dp, leaving
    // 70dp that is later passed to the search screen.
    val sidebarWidth = maxWidth * 0.825f
    val density = LocalDensity.current
    // The width is rounded to whole pixels once, so drag normalisation and both translations use
    // the same extent; 330dp at density 2.5 gives 825px.
    val sidebarWidthPx = with(density) { sidebarWidth.roundToPx().toFloat() }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // In RTL the sign flips, so the sidebar enters from the right and the chat pane slides left.
    val sidebarSign = if (rtl) -1f else 1f
    // Each raw pixel delta is handed to the drawer together with the pixel width of the sidebar.
    val dragState = rememberDraggableState { delta -> drawer.dragBy(delta, sidebarWidthPx) }
    val menu = historyMenu.value
    // The menu target is resolved against current summaries; if that session no longer exists,
    // this is null, the menu is not drawn and nothing counts as obscured.
    val activeMenuSession = menu?.let { target -> state.summaries.firstOrNull { it.id == target.id } }
    // 搜索页或会话菜单打开时，下层内容对无障碍服务隐藏
    val contentObscured = searchVisible || activeMenuSession != null
    // Any modal state (editing, a selected attachment, listening, voice panel, search, session
    // menu or open tray) disables the drawer drag.
    val drawerGestureBlocked = editing != null ||
        attachment.value != null ||
        state.listening ||
        voicePanelVisible.value ||
        searchVisible ||
        menu != null ||
        attachmentsOpen.value
    Box(
        modifier = Modifier
            .fillMaxSize()
            .draggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                enabled = sidebarWidthPx > 0f && !drawerGestureBlocked,
                startDragImmediately = drawer.settling,
                onDragStarted = { drawer.startDrag() },
                onDragStopped = { velocity -> drawer.release(velocity / density.density) },
                reverseDirection = rtl,
            ).onGloballyPositioned { chatRoot.value = it },
    ) {
        // The sidebar is readable by accessibility only while the drawer is visible and no search
        // screen or menu covers it.
        val sidebarSemanticsModifier =
            if (drawerVisible.value && !contentObscured) {
                Modifier
            } else {
                Modifier.clearAndSetSemantics {}
            }
        val sidebarModifier =
            Modifier
                .width(sidebarWidth)
                .fillMaxHeight()
                .graphicsLayer {
                    // At progress 0 the sidebar sits a full width off-screen (-825px in LTR), at
                    // 0.5 at -412.5px, and at 1 at 0.
                    translationX = sidebarSign * sidebarWidthPx * (drawer.progress - 1f)
                    // Vertical scale grows from 0.97 when closed to 1.0 when fully open.
                    scaleY = drawer.progress * 0.03f + 0.97f
                }.then(sidebarSemanticsModifier)

        // 1. 侧边栏放在底部，Z 轴高度最低
        HistoryDrawer(
            state,
            sidebarModifier,
            drawerVisible.value,
            searchVisible,
            { historySearchOpen.value = true },
            activeMenuSession?.id,
            { id, anchor, select ->
                chatRoot.value?.let { root ->
                    if (root.isAttached && anchor.isAttached) {
                        // Unclipped bounds give the anchor row's full box even when partly
                        // scrolled; the attached check above skips the menu when either node has
                        // left the layout.
                        val bounds = root.localBoundingBoxOf(anchor, clipBounds = false)
                        // Setting the target opens the menu overlay at the end of this function.
                        historyMenu.value = HistoryMenuTarget(
                            id,
                            IntRect(bounds.left.roundToInt(), bounds.top.roundToInt(), bounds.right.roundToInt(), bounds.bottom.roundToInt()),
                            select,
                        )
                    }
                }
            },
        ) { action ->
            if (action is ChatAction.Select || action == ChatAction.Settings || action == ChatAction.New) {
                // Select, Settings and New all drop focus and the keyboard first; Settings is not
                // animated closed here because it snaps below.
                focus.clearFocus()
                keyboard?.hide()
                if (action != ChatAction.Settings) drawer.animateTo(false)
            }
            if (action == ChatAction.New) {
                // Only a drawer-started new chat clears the draft; other actions keep it.
                draft.value = ""
            }
            if (action == ChatAction.Settings) {
                // Settings closes the drawer instantly and goes through outgoingState instead of
                // onAction; the state is read at call time, so the latest handler receives it.
                drawer.snapTo(false)
                outgoingState.value(action)
            } else {
                onAction(action)
            }
        }

        // 2. 主内容区（聊天流 + 输入框）放在中层，背景色必须写在这里以盖住侧边栏，防止透视
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // At progress 1 the pane moves a full sidebar width, so its leading edge meets
                    // the sidebar's trailing edge.
                    translationX = sidebarSign * sidebarWidthPx * drawer.progress
                    // Scaling pivots on the leading edge's vertical centre; at progress 1 the pane
                    // is 95% of its size, at 0.5 it is 97.5%.
                    transformOrigin = TransformOrigin(if (rtl) 1f else 0f, 0.5f)
                    scaleX = 1f - 0.05f * drawer.progress
                    scaleY = scaleX
                    // Clipping to DrawerChatShape keeps the shrunken pane's corners and background
                    // shaped while the sidebar shows beside it.
                    clip = true
                    shape = DrawerChatShape
                }
                .background(ChatBackground),
        ) {
            // 抽屉打开时的盖层
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // ModulateAlpha applies the tint's alpha to each draw call without an
                        // offscreen buffer; at progress 0 the tint is invisible.
                        alpha = drawer.progress
                        compositingStrategy = CompositingStrategy.ModulateAlpha
                    }.background(DrawerChatTint),
            )
            // The chat pane is exposed to accessibility only when the drawer is hidden and nothing
            // covers it; the two semantics conditions are complementary on drawerVisible.
            val mainContentSemanticsModifier =
                if (!drawerVisible.value && !contentObscured) {
                    Modifier
                } else {
                    Modifier.clearAndSetSemantics {}
                }
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .then(mainContentSemanticsModifier),
            ) {
                // 聊天流主体
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // While editing, the header and messages are hidden from accessibility,
                    // leaving the exit-edit scrim as the target.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .then(if (editing != null) Modifier.clearAndSetSemantics {} else Modifier),
                    ) {
                        // The title comes from the summary matching activeId, or an empty string
                        // when none matches.
                        ChatHeader(
                            state.summaries.firstOrNull { it.id == state.activeId }?.title.orEmpty(),
                            state.muted,
                            {
                                // Opening the drawer from the header closes the tray and hides the
                                // keyboard first, so neither sits over the animation.
                                attachmentsOpen.value = false
                                focus.clearFocus()
                                keyboard?.hide()
                                drawer.animateTo(true)
                            },
                            { onAction(ChatAction.ToggleMute) },
                            {
                                // A header-started new chat also leaves voice mode, which the
                                // drawer's New path does not.
                                draft.value = ""
                                attachmentsOpen.value = false
                                voiceMode.value = false
                                focus.clearFocus()
                                keyboard?.hide()
                                onAction(ChatAction.New)
                            },
                        )
                        // With no messages a welcome view is shown instead, told whether any
                        // pending attachment is an image.
                        if (state.messages.isEmpty()) {
                            val hasImage = state.attachments.any(Attachment::isImage)
                            ChatWelcome(
                                hasImage,
                                Modifier.weight(1f),
                            )
                        } else {
                            ChatMessages(
                                state,
                                Modifier.weight(1f),
                                onAction,
                                { attachment.value = it },
                                {
                                    attachmentsOpen.value = false
                                    // The tray closes first, then BeginEdit is sent through the
                                    // latest outgoing handler with the message id.
                                    outgoingState.value(ChatAction.BeginEdit(it.id))
                                },
                            )
                        }
                    }

                    // The scrim covers only the chat stream, not the composer, and tapping it
                    // calls cancelEdit.
                    if (editing != null) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .background(Color.Black.copy(alpha = 0.32f))
                                .clickable(
                                    interactionSource = null,
                                    indication = null,
                                    onClickLabel = "退出编辑",
                                    role = Role.Button,
                                    onClick = cancelEdit,
                                ),
                        )
                    }
                }

                // The composer fades as voiceVisibility rises: 0.25 gives alpha 0.75, and 1 hides
                // it fully. It is hidden from accessibility while listening.
                Column(
                    modifier = Modifier
                        .graphicsLayer { alpha = 1f - voiceVisibility.value }
                        .then(if (state.listening) Modifier.clearAndSetSemantics {} else Modifier),
                ) {
                    // Voice mode is passed as off whenever a message is being edited, whatever
                    // voiceMode holds.
                    ChatComposer(
                        draft.value,
                        { draft.value = it },
                        editing,
                        cancelEdit,
                        state,
                        attachmentsOpen.value,
                        trayProgress,
                        voiceMode.value && editing == null,
                        { voiceMode.value = it },
                        { attachment.value = it },
                        {
                            focus.clearFocus()
                            keyboard?.hide()
                            // The tray toggle hides the keyboard first, so keyboard and tray do
                            // not compete for the bottom space.
                            attachmentsOpen.value = !attachmentsOpen.value
                        },
                        startVoiceHold,
                        { cancelVoiceOnRelease.value = it },
                        finishVoiceHold,
                        sendDraft,
                        onAction,
                    )
                    // The tray gets 8dp of extra spacing while editing and 0dp otherwise.
                    AttachmentTray(
                        attachmentsOpen.value,
                        trayProgress,
                        compactHeight,
                        if (editing != null) 8.dp else 0.dp,
                        { action ->
                            attachmentsOpen.value = false
                            // The tray closes before its action is forwarded.
                            onAction(action)
                        },
                    )

                    // The disclaimer row is omitted while editing.
                    if (editing == null) {
                        // 有消息时才显示免责声明，否则保持占位并对无障碍隐藏
                        val hasMessages = state.messages.isNotEmpty()
                        // A minimum height of 24dp keeps the composer at the same position whether
                        // the text shows or not.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // With no messages the text is transparent and cleared from semantics,
                            // so it still takes its space but is neither seen nor read.
                            Text(
                                text = "回答由 AI 生成，仅供参考",
                                modifier = Modifier
                                    .padding(horizontal = 12.dp)
                                    .graphicsLayer { alpha = if (hasMessages) 1f else 0f }
                                    .then(if (!hasMessages) Modifier.clearAndSetSemantics {} else Modifier),
                                color = Color(0xFF595959),
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 15.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // 抽屉打开时的压暗层
            Box(
                modifier =
                    Modifier
                        .matchParentSize()
                        .graphicsLayer {
                            // The dim layer reaches 38% black at progress 1. It is clickable only
                            // while the drawer is visible, so a tap closes the drawer; otherwise
                            // it has no click handler.
                            alpha = drawer.progress * 0.38f
                            compositingStrategy = CompositingStrategy.ModulateAlpha
                        }
                        .background(Color.Black)
                        .then(
                            if (drawerVisible.value) {
                                Modifier.clickable(
                                    interactionSource = null,
                                    indication = null,
                                    onClickLabel = "关闭历史侧栏",
                                    role = Role.Button,
                                ) {
                                    focus.clearFocus()
                                    keyboard?.hide()
                                    drawer.animateTo(false)
                                }
                            } else {
                                Modifier
                            },
                        )
                        .then(if (contentObscured) Modifier.clearAndSetSemantics {} else Modifier),
            )
        }
    }

    // The voice overlay appears while listening or while the panel is visible, but never above the
    // drawer or search. Its height is 236dp, capped by maxHeight on short screens.
    if ((state.listening || voicePanelVisible.value) && !drawerVisible.value && !searchVisible) {
        VoiceHoldOverlay(
            state.listening,
            cancelVoiceOnRelease.value,
            state.readVoiceMeter,
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(236.dp.coerceAtMost(maxHeight))
                .graphicsLayer { alpha = voiceVisibility.value },
            { finishVoiceHold(false) },
            { finishVoiceHold(true) },
        )
    }

    // The search screen receives the width left beside the sidebar, 70dp in the 400dp example.
    if (searchVisible) {
        HistorySearchScreen(
            state.loadHistory,
            state.summaries,
            maxWidth - sidebarWidth,
            historySearchOpen.value,
            searchProgress.value,
            closeHistorySearch,
        ) { id ->
            closeHistorySearch()
            // Choosing a result closes search, then the drawer, then selects that session.
            drawer.animateTo(false)
            onAction(ChatAction.Select(id))
        }
    }

    // The menu needs both a target and a session that still exists; a stale target leaves
    // historyMenu set but draws nothing.
    if (menu != null && activeMenuSession != null) {
        HistoryMenu(
            menu.anchor,
            activeMenuSession.pinned,
            { historyMenu.value = null },
        ) { action ->
            historyMenu.value = null
            // The target is cleared before its callback runs, so the menu is gone even if the
            // action changes the summaries.
            menu.onAction(action)
        }
    }
}
