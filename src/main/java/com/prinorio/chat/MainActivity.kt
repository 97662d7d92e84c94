/*
 * Hosts the chat app's Compose UI in one activity. It shows the login screen until a user and
 * tokens exist, then routes between pages on a saveable page value. It wires the platform
 * launchers (microphone permission, document picker, photo picker, camera) to the shared
 * AppViewModel. Each attachment launcher stores a pending conversation target in saveable state
 * before it launches and clears that target in its result callback, so the result goes to the
 * target captured at launch and a second launch is refused while one is pending. Push-to-talk and
 * read-aloud go through one remembered VoiceEngine, and endVoice resets the shared press and hold
 * states on stop and on sign-out.
 */
package com.prinorio.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.io.File

/**
 * Used both as the theme's background colour and as the fill of the root Box.
 */
val Background = Color(0xFF111111)
val Accent = Color(0xFF75A2F8)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is read from the application object, not created here, and handed to
        // ChatApp inside a dark Material theme with Accent as primary.
        val model = (application as ChatApplication).chat
        setContent { MaterialTheme(darkColorScheme(primary = Accent, background = Background)) { ChatApp(model) } }
    }
}

/**
 * Root composable: it reads model.ui on each recomposition and passes plain values and callbacks
 * down, so no screen below holds the model's state itself.
 */
@Composable
internal fun ChatApp(model: AppViewModel) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state = model.ui
    val user = state.user
    val tokens = state.tokens
    // The engine is rebuilt only when the context changes, and its flows are collected only while
    // the lifecycle is at least STARTED.
    val voice = remember(context) { VoiceEngine(context) }
    val voiceInputAvailable = remember(voice) { voice.inAppRecognitionAvailable }
    val voices by voice.voices.collectAsStateWithLifecycle()
    val speechReady by voice.outputReady.collectAsStateWithLifecycle()
    val soundLevel = voice.meter.collectAsStateWithLifecycle()
    // Wrapping the read in a lambda moves the meter read into whoever calls it, so frequent level
    // changes need not recompose ChatApp.
    val readSoundLevel = remember(soundLevel) { { soundLevel.value } }
    val snackbars = remember { SnackbarHostState() }
    // Chat UI state is kept per user id, and that entry is removed on sign-out so the next account
    // starts fresh.
    val chatContent = rememberSaveableStateHolder()
    // Saveable values survive configuration changes and process recreation, which matters for the
    // pending targets below because a picker result can arrive in a recreated activity.
    val pageState = rememberSaveable { mutableStateOf(Page.CHAT) }
    var page by pageState
    val modelOpenedFromChat = rememberSaveable { mutableStateOf(false) }
    var modelPickerFromChat by modelOpenedFromChat
    // These are plain remember, so a recreated activity always starts with no press in progress.
    val activeVoicePress = remember { mutableStateOf<VoicePress?>(null) }
    val voiceInputHeld = remember { mutableStateOf(false) }
    val pendingCamera = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCameraFile by pendingCamera
    val cameraTarget = rememberSaveable { mutableStateOf<Long?>(null) }
    var pendingCameraTarget by cameraTarget
    val fileTarget = rememberSaveable { mutableStateOf<Long?>(null) }
    var pendingFileTarget by fileTarget
    val photoTarget = rememberSaveable { mutableStateOf<Long?>(null) }
    var pendingPhotoTarget by photoTarget
    val microphonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        model.notify(if (granted) "麦克风权限已开启，请重新按住说话" else "请允许麦克风权限后再使用语音")
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = pendingFileTarget
        // The target is cleared before the null check, so a cancelled pick (null uri) also frees
        // the picker for the next launch.
        pendingFileTarget = null
        if (uri != null && target != null) model.addAttachment(uri, target = target)
    }
    val photoPicker = remember { PickChatImages() }
    val photoLibrary =
        rememberLauncherForActivityResult(photoPicker) { uris ->
            val target = pendingPhotoTarget
            pendingPhotoTarget = null
            // The uri list is forwarded whenever a target was stored, even if the user picked
            // nothing.
            if (target != null) model.addPhotos(uris, target)
        }
    val cameraPhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingCameraFile?.let(::File)
        val target = pendingCameraTarget
        pendingCameraFile = null
        pendingCameraTarget = null
        // No stored path means takePhoto did not start this capture, so there is no file to clean
        // up.
        if (file == null) {
            return@rememberLauncherForActivityResult
        }
        // A cancelled capture or a lost target leaves an unused cache file, which is deleted here.
        if (!saved || target == null) {
            file.delete()
            return@rememberLauncherForActivityResult
        }
        try {
            // The authority must match the one used in takePhoto; a file outside the provider's
            // configured paths makes getUriForFile throw IllegalArgumentException, which is caught
            // below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.camera", file)
            // On success the file is not deleted here; its deletion is passed to addAttachment as
            // the trailing callback.
            model.addAttachment(uri, "拍摄照片.jpg", "image/jpeg", target) { file.delete() }
        } catch (_: IllegalArgumentException) {
            file.delete()
            model.notify("拍摄的照片无法读取")
        }
    }
    DisposableEffect(voice, lifecycle) {
        // Stopping the activity ends any press and any speech, so recognition does not keep
        // running in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                endVoice(voice, activeVoicePress, voiceInputHeld)
            }
        }
        lifecycle.addObserver(observer)
        VoiceObserverDisposable(lifecycle, observer, voice)
    }
    LaunchedEffect(model, snackbars) {
        // Collection is cancelled whenever the lifecycle drops below STARTED and restarts when it
        // returns, so messages are only shown while the UI is visible.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectChatMessages(model, snackbars)
        }
    }
    // ACCOUNT switches at once and refreshes in the background. CHECKOUT waits for the refresh and
    // switches only if the page is still SETTINGS, so a user who has left in the meantime is not
    // moved. MODELS clears the from-chat flag so back returns to settings.
    fun openSettings(target: SettingsPage) {
        when (target) {
            SettingsPage.ACCOUNT -> {
                page = Page.ACCOUNT
                model.refreshProfile()
            }
            SettingsPage.CHECKOUT -> model.refreshProfile { if (page == Page.SETTINGS) page = Page.CHECKOUT }
            SettingsPage.MODELS -> {
                page = Page.MODELS
                modelPickerFromChat = false
                model.loadGroups()
            }
            SettingsPage.FONT -> page = Page.FONT
            SettingsPage.VOICE -> page = Page.VOICE
        }
    }
    // Back is intercepted only when signed in and off CHAT and CHECKOUT. For example, MODELS
    // opened from chat goes back to CHAT, MODELS opened from settings goes to SETTINGS, and FONT,
    // VOICE and ACCOUNT all go to SETTINGS.
    BackHandler(enabled = user != null && page != Page.CHAT && page != Page.CHECKOUT) {
        page = when (page) {
            Page.CHAT, Page.SETTINGS -> Page.CHAT
            Page.MODELS -> if (modelPickerFromChat) Page.CHAT else Page.SETTINGS
            else -> Page.SETTINGS
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Background)
            .systemBarsPadding()
            .imePadding(),
    ) {
        // Both user and tokens must be present; if either is null, login is shown whatever the
        // page is.
        if (user == null || tokens == null) LoginScreen(
            config = state.config,
            agreementAccepted = state.termsAccepted,
            loading = state.authenticating,
            restoring = state.restoring,
            error = state.authError,
            codePending = state.twoFactorToken != null,
            onAccept = model::acceptAgreement,
            onSignIn = model::signIn,
            onSendCode = model::sendRegistrationCode,
            onRegister = model::register,
            onClearAuthError = model::clearAuthError,
            onRequestPasswordReset = model::requestPasswordReset,
            onResetPassword = model::resetPassword,
            onCode = model::submitCode,
            onCancelCode = model::cancelCode,
            onRetryRestore = model::reloadLogin,
        ) else when (page) {
            Page.CHAT -> chatContent.SaveableStateProvider(user.id) {
                // ChatAppContent returns a composable lambda, and the trailing () invokes it at
                // once inside the per-user saveable scope.
                ChatAppContent(
                    state, user, voiceInputAvailable, readSoundLevel, voice, model, pageState, modelOpenedFromChat,
                    context, microphonePermission, lifecycle, photoTarget, photoLibrary, cameraTarget,
                    pendingCamera, cameraPhoto, fileTarget, filePicker, voiceInputHeld, activeVoicePress,
                )()
            }
            Page.SETTINGS -> {
                val choice = state.choice
                val fontSize = state.fontSize
                // If the stored voiceId matches no listed voice, the default label is shown.
                val voiceName = voices.firstOrNull { it.id == state.voiceId }?.label ?: "系统默认"
                SettingsScreen(user, choice, fontSize, voiceName, { page = Page.CHAT }, ::openSettings) { openSource(context, model, it) }
            }
            Page.MODELS -> ModelsScreen(
                groups = state.groups,
                selected = state.currentGroup,
                models = state.models,
                choice = state.choice,
                loading = state.loadingModels,
                onBack = { page = if (modelPickerFromChat) Page.CHAT else Page.SETTINGS },
                onSelectGroup = model::selectGroup,
                onChoose = { choice ->
                    model.selectModel(choice)
                    if (modelPickerFromChat) page = Page.CHAT
                },
                onRetry = model::loadGroups,
                error = state.modelError,
            )
            Page.ACCOUNT -> AccountScreen(user, { page = Page.SETTINGS }, {
                // Order on sign-out: voice is stopped, this user's saved chat state is dropped,
                // the page is reset to CHAT, and only then is the model signed out, so the next
                // login lands on chat.
                endVoice(voice, activeVoicePress, voiceInputHeld)
                chatContent.removeState(user.id)
                page = Page.CHAT
                model.signOut()
            })
            Page.CHECKOUT -> CheckoutScreen(
                user = user,
                tokens = tokens,
                onBack = { page = Page.SETTINGS },
                onReload = { model.refreshProfile() },
                onCheckRecharge = model::verifyPaymentStatus,
            )
            Page.FONT -> FontScreen(state.fontSize, model::setFont) { page = Page.SETTINGS }
            Page.VOICE -> VoicesScreen(
                voices = voices,
                selected = state.voiceId,
                outputReady = speechReady,
                onSelect = model::setVoice,
                onSample = { voiceId -> voice.speak("你好，这是一段朗读音色试听。", voiceId) },
                onBack = {
                    voice.stopSpeaking()
                    page = Page.SETTINGS
                },
            )
        }
        // On the signed-in chat page the snackbar sits at the top, 56dp down; everywhere else,
        // including login, it sits at the bottom.
        SnackbarHost(
            hostState = snackbars,
            modifier = Modifier
                .align(
                    if (user != null && page == Page.CHAT) {
                        Alignment.TopCenter
                    } else {
                        Alignment.BottomCenter
                    },
                )
                .padding(
                    start = 8.dp,
                    top = if (user != null && page == Page.CHAT) 56.dp else 0.dp,
                    end = 8.dp,
                ),
            snackbar = { data -> Snackbar(data) },
        )
    }
}

/**
 * Clearing the press first makes a later completePress see a different press (null) and discard
 * its late result; then recognition and speech are stopped.
 */
internal fun endVoice(voice: VoiceEngine, voicePress: MutableState<VoicePress?>, holdingVoice: MutableState<Boolean>) {
    var activeVoicePress by voicePress
    var voiceInputHeld by holdingVoice
    activeVoicePress = null
    voiceInputHeld = false
    voice.cancelListening()
    voice.stopSpeaking()
}

// Only web links with a host are handed to other apps.
internal fun openSource(context: Context, model: AppViewModel, value: String) {
    val uri = Uri.parse(value)
    if (uri.scheme !in setOf("https", "http") || uri.host.isNullOrBlank()) return
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        model.notify("设备上没有应用可打开此链接")
    }
}
/**
 * While groups are loading it only notifies. Otherwise it opens MODELS flagged as coming from
 * chat, reloads groups, and shows the model error if there is one, else an empty-groups notice,
 * else a prompt to choose a model.
 */
internal fun selectModelForChat(model: AppViewModel, modelOpenedFromChat: MutableState<Boolean>, pageState: MutableState<Page>) {
    var modelPickerFromChat by modelOpenedFromChat
    var page by pageState
    if (model.ui.loadingModels) {
        model.notify("正在加载鲸忆模型分组，请稍候")
        return
    }
    val message = model.ui.modelError
        ?: when {
            model.ui.groups.isEmpty() -> "当前账号在鲸忆中没有可用的模型分组"
            else -> "先选一个模型，再发送消息"
        }
    modelPickerFromChat = true
    page = Page.MODELS
    model.loadGroups()
    model.notify(message)
}

internal fun readAloud(model: AppViewModel, lifecycle: Lifecycle, voice: VoiceEngine, text: String, manual: Boolean) {
    val automatic = !manual
    // Because && binds tighter than ||, blank text always returns, while mute and a not-RESUMED
    // lifecycle only suppress automatic reads; a manual read while muted still speaks.
    if (text.isBlank() || automatic && (model.ui.muted || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))) {
        return
    }
    // Speech starts only when readiness is exactly true; otherwise an automatic read stays silent
    // and a manual one tells the user.
    if (voice.outputReady.value == true) voice.speak(text, model.ui.voiceId)
    else if (!automatic) model.notify("设备上暂无可用的朗读服务")
}
internal fun sendPrompt(
    model: AppViewModel,
    modelOpenedFromChat: MutableState<Boolean>,
    pageState: MutableState<Page>,
    lifecycle: Lifecycle,
    voice: VoiceEngine,
    text: String,
) {
    // With no model chosen, the prompt is not sent and the user is sent to pick a model.
    if (model.ui.choice == null) {
        selectModelForChat(model, modelOpenedFromChat, pageState)
        return
    }
    // Each reply is read aloud as an automatic read, so mute and the lifecycle checks apply to it.
    model.send(text) { reply -> readAloud(model, lifecycle, voice, reply, manual = false) }
}

internal fun startVoicePress(
    model: AppViewModel,
    voice: VoiceEngine,
    context: Context,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    voicePress: MutableState<VoicePress?>,
    modelOpenedFromChat: MutableState<Boolean>,
    pageState: MutableState<Page>,
    holdingVoice: MutableState<Boolean>,
    lifecycle: Lifecycle,
) {
    var activeVoicePress by voicePress
    var voiceInputHeld by holdingVoice
    val page by pageState
    val active = model.ui
    val account = active.user ?: return
    // A press is ignored silently while another press is active, while a reply is generating, or
    // while a message is being edited.
    if (activeVoicePress != null || active.generating ||
        active.editingId != null
    ) return
    if (active.importingAttachments) {
        model.notify("正在添加附件，请稍候")
        return
    }
    if (active.choice == null) {
        selectModelForChat(model, modelOpenedFromChat, pageState)
        return
    }
    if (!voice.inAppRecognitionAvailable) {
        model.notify("这台设备没有可用于按住说话的语音识别服务")
        return
    }
    // Without permission it only requests it and returns; the permission callback asks the user to
    // press again.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // With no active conversation the press ends silently here, before any press state is set.
    val press = VoicePress(account.id, active.activeId ?: return)
    activeVoicePress = press
    voiceInputHeld = true
    // Any read-aloud in progress is stopped before listening starts.
    voice.stopSpeaking()
    // A result counts only for this press, while the same user and conversation are still shown.
    fun completePress(): Boolean {
        // The identity check rejects callbacks from a press already replaced by endVoice or by a
        // newer press. The first callback to arrive clears the press, so any later one returns
        // false.
        if (activeVoicePress !== press) return false
        activeVoicePress = null
        voiceInputHeld = false
        return model.ui.user?.id == press.userId &&
            model.ui.activeId == press.conversationId &&
            page == Page.CHAT
    }
    voice.listen(
        onText = { text ->
            val released = !voiceInputHeld
            if (completePress() && released) sendPrompt(model, modelOpenedFromChat, pageState, lifecycle, voice, text)
        },
        onError = { message -> if (completePress()) model.notify(message) },
    )
}
/**
 * With limit L and n composer attachments it returns L−n, floored at 0, so an over-full composer
 * counts as 0. It also returns 0 while an import is running, and notifies in both zero cases.
 */
private fun availableAttachmentSlots(model: AppViewModel): Int {
    val current = model.ui
    if (current.importingAttachments) {
        model.notify("正在添加附件，请稍候")
        return 0
    }
    val available = (CHAT_ATTACHMENT_LIMIT - current.composerAttachments.size)
        .coerceAtLeast(0)
    if (available == 0) model.notify("每条消息最多添加 5 个附件")
    return available
}

internal fun chooseFile(
    model: AppViewModel,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    fileTarget: MutableState<Long?>,
) {
    var pendingFileTarget by fileTarget
    // The pending check stops a second picker from overwriting the first one's target before its
    // result arrives.
    if (availableAttachmentSlots(model) == 0 || pendingFileTarget != null) return
    // The target is captured before launch, so the result goes to that target even if the visible
    // conversation changes meanwhile.
    pendingFileTarget = model.attachmentTarget()
    try {
        filePicker.launch(
            arrayOf("text/*", "application/pdf", "application/json", "image/*"),
        )
    } catch (_: ActivityNotFoundException) {
        pendingFileTarget = null
        model.notify("设备上没有可用的文件选择器")
    }
}
internal fun choosePhotos(
    model: AppViewModel,
    photoLibrary: ManagedActivityResultLauncher<Int, List<Uri>>,
    photoTarget: MutableState<Long?>,
) {
    var pendingPhotoTarget by photoTarget
    val available = availableAttachmentSlots(model)
    if (available == 0 || pendingPhotoTarget != null) return
    pendingPhotoTarget = model.attachmentTarget()
    try {
        // The free slot count is passed as the maximum number of images the picker should allow.
        photoLibrary.launch(available)
    } catch (_: ActivityNotFoundException) {
        pendingPhotoTarget = null
        model.notify("设备上没有可用的相册")
    }
}
internal fun takePhoto(
    context: Context,
    model: AppViewModel,
    cameraPhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraTarget: MutableState<Long?>,
    pendingCamera: MutableState<String?>,
) {
    var pendingCameraTarget by cameraTarget
    var pendingCameraFile by pendingCamera
    if (availableAttachmentSlots(model) == 0 || pendingCameraTarget != null) return
    try {
        val directory = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File.createTempFile("photo-", ".jpg", directory)
        // The path and target are saved before launch so the result callback can find them even
        // after activity recreation.
        pendingCameraFile = file.absolutePath
        pendingCameraTarget = model.attachmentTarget()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.camera", file)
        cameraPhoto.launch(uri)
    } catch (_: Exception) {
        pendingCameraFile?.let { File(it).delete() }
        pendingCameraFile = null
        pendingCameraTarget = null
        model.notify("设备上没有可用的相机")
    }
}
