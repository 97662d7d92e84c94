package com.prinorio.chat

import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.Normalizer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's one model: session, settings, models, history and the composer's attachments. ChatApp
 * reads [ui]; every change replaces it, so Compose sees each one.
 */
internal class AppViewModel(val storage: ChatStorage, val api: RelayApi) {
    var ui by mutableStateOf(AppUi())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Bumped whenever the composer's draft is replaced or consumed; imports started for an older
     * draft are dropped.
     */
    var draftEpoch = 0L
    private val notices = Channel<String>(Channel.BUFFERED)
    /** Notices for the snackbar; kept while no screen collects them. */
    val events: Flow<String> = notices.receiveAsFlow()
    private val renewing = Mutex()
    // One history write at a time, so an older snapshot never lands after a newer one.
    private val saves = Dispatchers.IO.limitedParallelism(1)
    private var modelJob: Job? = null

    init {
        reloadLogin()
    }

    fun notify(message: String) {
        notices.trySend(message)
    }

    internal fun displayMessage(error: Throwable): String = when (error) {
        is SocketTimeoutException -> "请求超时，请稍后重试"
        is UnknownHostException, is ConnectException -> "无法连接中转站，请检查网络"
        is JSONException -> "中转站返回的数据格式不符"
        else -> error.message?.takeIf(String::isNotBlank) ?: "操作失败，请稍后重试"
    }

    // region session

    /** Restores the saved session, or loads the site's public settings for the login screen. */
    fun reloadLogin() {
        ui = ui.copy(restoring = true, authError = null)
        scope.launch {
            try {
                val stored = loadStoredTokens(this@AppViewModel)
                if (stored == null) loadConfig() else {
                    ui = ui.copy(tokens = stored)
                    val user = authorized { loadUserProfile(this@AppViewModel, it) }
                    openSession(user, ui.tokens ?: stored)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A refused refresh has already signed out with its own message.
                ui = ui.copy(authError = ui.authError ?: displayMessage(error))
            } finally {
                ui = ui.copy(restoring = false)
            }
        }
    }

    private suspend fun loadConfig() {
        val config = api.config()
        ui = ui.copy(config = config, termsAccepted = config.revision.isNotBlank() && config.revision == storage.agreedRevision)
    }

    fun acceptAgreement(accepted: Boolean) {
        // The accepted revision is remembered, so consent is asked again only for a new agreement.
        storage.agreedRevision = if (accepted) ui.config?.revision.orEmpty() else ""
        ui = ui.copy(termsAccepted = accepted)
    }

    private fun agreedRevision() = if (ui.termsAccepted) ui.config?.revision.orEmpty() else ""

    fun signIn(email: String, password: String) = authenticate { api.login(email.trim(), password, agreedRevision()) }

    fun register(form: RegistrationForm) = authenticate { api.register(form, agreedRevision()) }

    fun submitCode(code: String) {
        val token = ui.twoFactorToken ?: return
        authenticate { api.verifyLogin(token, code.trim()) }
    }

    fun cancelCode() {
        ui = ui.copy(twoFactorToken = null, authError = null)
    }

    fun clearAuthError() {
        ui = ui.copy(authError = null)
    }

    private fun authenticate(action: suspend () -> JSONObject) {
        if (ui.authenticating) return
        ui = ui.copy(authenticating = true, authError = null)
        scope.launch { runAuthentication(this@AppViewModel, action) }
    }

    suspend fun sendRegistrationCode(email: String): Int = api.sendCode(email.trim())

    suspend fun requestPasswordReset(email: String) = api.requestPasswordReset(email)

    suspend fun resetPassword(link: PasswordResetLink, password: String) = api.resetPassword(link, password)

    internal suspend fun openSession(user: User, tokens: Tokens) {
        val history = loadHistory(tokens, user)
        ui = ui.copy(tokens = tokens)
        val policy = withTimeoutOrNull(INITIAL_MODEL_LOOKUP_TIMEOUT_MILLIS) { openSessionPolicy(user) }
        // A refused token refresh meanwhile has already signed out.
        val current = ui.tokens ?: return
        draftEpoch++
        val choice = if (policy != null) policy.choice else storage.choice(user.id)
        ui = AppUi(
            user = user,
            tokens = current,
            config = ui.config,
            restoring = false,
            termsAccepted = ui.termsAccepted,
            conversations = history,
            // A fresh id: the new chat joins the history with its first message.
            activeId = Conversation().id,
            muted = storage.muted(user.id),
            fontSize = storage.textSize(user.id),
            voiceId = storage.voice(user.id),
            choice = choice,
            groups = policy?.groups.orEmpty(),
            currentGroup = choice?.group,
        )
    }

    /**
     * Runs a relay call with the access token; an expired one is renewed once and the call
     * retried. A refused renewal signs out.
     */
    internal suspend fun <T> authorized(call: suspend (String) -> T): T {
        val used = ui.tokens ?: throw IOException("登录已失效，请重新登录")
        try {
            return call(used.access)
        } catch (expired: ApiFailure) {
            if (expired.status != 401) throw expired
        }
        val renewed = renewing.withLock {
            // Another call may have renewed the pair meanwhile; a refresh token is used once.
            ui.tokens?.takeIf { it != used } ?: renew(used)
        }
        return call(renewed.access)
    }

    private suspend fun renew(used: Tokens): Tokens {
        val renewed = try {
            api.refresh(used.refresh)
        } catch (refused: ApiFailure) {
            if (refused.status in 400..499) endSession("登录已过期，请重新登录")
            throw refused
        }
        storage.saveTokens(renewed)
        ui = ui.copy(tokens = renewed)
        return renewed
    }

    fun signOut() {
        val tokens = ui.tokens ?: return
        endSession()
        // The relay is told afterwards; a failure there leaves nothing behind on this device.
        scope.launch {
            try {
                api.logout(tokens)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    private fun endSession(error: String? = null) {
        modelJob?.cancel()
        // Replies of the account that leaves stop here.
        generations.values.toList().forEach { it.job?.cancel() }
        draftEpoch++
        storage.saveTokens(null)
        val drafts = ui.attachments
        ui = AppUi(config = ui.config, restoring = false, termsAccepted = ui.termsAccepted, authError = error)
        scope.launch(Dispatchers.IO) { deleteDraftFiles(drafts) }
        if (ui.config == null) scope.launch {
            try {
                loadConfig()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                ui = ui.copy(authError = displayMessage(failure))
            }
        }
    }

    fun refreshProfile(onDone: () -> Unit = {}) {
        scope.launch {
            try {
                val user = authorized { loadUserProfile(this@AppViewModel, it) }
                if (ui.user?.id == user.id) ui = ui.copy(user = user)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notify(displayMessage(error))
            }
            onDone()
        }
    }

    suspend fun verifyPaymentStatus(trade: String): String = authorized { api.verifyPaymentStatus(it, trade) }

    // endregion session

    // region models

    /** The groups this account may use and the choice kept or picked among them. */
    internal class ModelPolicy(val groups: List<Group>, val choice: Choice?)

    internal suspend fun readModelPolicy(saved: Choice?): ModelPolicy {
        val groups = authorized { api.groups(it) }
        return ModelPolicy(groups, groups.permittedChatChoice(saved))
    }

    fun loadGroups() {
        val user = ui.user ?: return
        loadModels {
            val policy = readModelPolicy(ui.choice)
            policy.choice?.takeIf { it != ui.choice }?.let { storage.saveChoice(user.id, it) }
            val shown = ui.currentGroup ?: policy.choice?.group
            ui = ui.copy(groups = policy.groups, choice = policy.choice)
            (policy.groups.firstOrNull { it.id == shown?.id } ?: policy.groups.firstOrNull())?.let { loadCatalog(it) }
        }
    }

    fun selectGroup(group: Group) = loadModels { loadCatalog(group) }

    private suspend fun loadCatalog(group: Group) {
        ui = ui.copy(currentGroup = group, models = emptyList())
        ui = ui.copy(models = authorized { api.modelCatalog(it, group.id) })
    }

    // A newer load replaces the running one.
    private fun loadModels(load: suspend () -> Unit) {
        modelJob?.cancel()
        ui = ui.copy(loadingModels = true, modelError = null)
        modelJob = scope.launch {
            try {
                load()
                ui = ui.copy(loadingModels = false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ui = ui.copy(loadingModels = false, modelError = displayMessage(error))
            }
        }
    }

    fun selectModel(choice: Choice) {
        val user = ui.user ?: return
        storage.saveChoice(user.id, choice)
        ui = ui.copy(choice = choice)
    }

    // endregion models

    // region conversations

    fun newConversation() {
        // An untouched new chat is kept.
        if (ui.activeConversation == null && ui.editingId == null) return
        switchTo(Conversation().id)
    }

    fun openConversation(id: String) {
        if (id != ui.activeId) switchTo(id)
    }

    // Another chat starts with an empty composer: an edit ends, unsent attachments are deleted.
    private fun switchTo(id: String) {
        if (ui.editingId != null) cancelEdit()
        val drafts = ui.attachments
        draftEpoch++
        ui = ui.copy(activeId = id, attachments = emptyList(), importingAttachments = false)
        scope.launch(Dispatchers.IO) { deleteDraftFiles(drafts) }
    }

    fun rename(id: String, title: String) {
        val name = title.trim().ifEmpty { return }
        changeConversations { if (it.id == id) it.copy(title = name, titleOrigin = ConversationTitleOrigin.Manual) else it }
    }

    fun pin(id: String) = changeConversations { if (it.id == id) it.copy(pinned = !it.pinned) else it }

    fun pinMany(ids: Set<String>, pinned: Boolean) = changeConversations { if (it.id in ids) it.copy(pinned = pinned) else it }

    private fun changeConversations(change: (Conversation) -> Conversation) {
        ui = ui.copy(conversations = ui.conversations.map(change))
        saveConversations()
    }

    fun delete(id: String) = deleteMany(setOf(id))

    fun deleteMany(ids: Set<String>) {
        val removed = ui.conversations.filter { it.id in ids }
        if (removed.isEmpty()) return
        if (ui.activeId in ids) switchTo(Conversation().id)
        ids.forEach { generations[it]?.job?.cancel() }
        ui = ui.copy(conversations = ui.conversations - removed.toSet())
        saveConversations(removed.flatMap { it.allAttachments() }.distinct())
    }

    /** Saves the signed-in user's history; [deleteAfter] files go once the save has landed. */
    internal fun saveConversations(deleteAfter: List<Attachment> = emptyList()) {
        val user = ui.user ?: return
        val snapshot = ui.conversations
        scope.launch(saves) {
            try {
                saveConversationsAndDeleteFiles(this@AppViewModel, user.id, snapshot, deleteAfter)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notify("对话记录保存失败：${displayMessage(error)}")
            }
        }
    }

    // endregion conversations

    // region attachments

    fun attachmentTarget(): Long = draftEpoch

    fun addAttachment(
        uri: Uri,
        name: String? = null,
        mime: String? = null,
        target: Long,
        onDone: () -> Unit = {},
    ) = importInto(listOf(uri), target, name, mime, onDone)

    fun addPhotos(uris: List<Uri>, target: Long) = importInto(uris, target, null, null) {}

    private fun importInto(uris: List<Uri>, target: Long, name: String?, mime: String?, onDone: () -> Unit) {
        val user = ui.user
        val remaining = CHAT_ATTACHMENT_LIMIT - ui.composerAttachments.size
        // A result for an older draft, or with no room left, is dropped.
        if (user == null || target != draftEpoch || remaining <= 0 || uris.isEmpty()) return onDone()
        ui = ui.copy(importingAttachments = true)
        scope.launch { importAttachments(uris, remaining, target, onDone, user, name, mime) }
    }

    internal fun updateComposerAttachments(attachments: List<Attachment>) {
        ui = if (ui.editingId == null) ui.copy(attachments = attachments) else ui.copy(editAttachments = attachments)
    }

    fun removeAttachment(path: String) {
        val removed = ui.composerAttachments.filter { it.path == path }
        updateComposerAttachments(ui.composerAttachments - removed.toSet())
        // A file the chat's messages still show (an edited prompt's own) stays.
        val kept = ui.activeConversation?.allAttachments().orEmpty().toSet()
        scope.launch { (removed - kept).forEach { deleteAttachmentFile(it) } }
    }

    // endregion attachments

    // region settings

    fun toggleMute() {
        val user = ui.user ?: return
        storage.saveMuted(user.id, !ui.muted)
        ui = ui.copy(muted = !ui.muted)
    }

    fun toggleDeep() {
        ui = ui.copy(deep = !ui.deep)
    }

    fun toggleSearch() {
        ui = ui.copy(search = !ui.search)
    }

    fun setFont(size: Int) {
        val user = ui.user ?: return
        storage.saveTextSize(user.id, size)
        ui = ui.copy(fontSize = size)
    }

    fun setVoice(id: String?) {
        val user = ui.user ?: return
        storage.saveVoice(user.id, id)
        ui = ui.copy(voiceId = id)
    }

    // endregion settings

    // region generation
    /** The running reply of each conversation id; callers compare by identity to drop stale work. */
    internal val generations = mutableMapOf<String, Generation>()

    /** Replies streaming now; GenerationService stays in the foreground while this is above 0. */
    internal val generationCount = MutableStateFlow(0)

    /**
     * One streamed reply. [rewrite] is the conversation before a regenerate or edit: it comes back
     * when the reply ends before any text arrived.
     */
    class Generation(var rewrite: Conversation?) {
        val id: String = UUID.randomUUID().toString()
        val startedAt: Long = SystemClock.elapsedRealtime()
        internal var job: Job? = null
        internal var compactionNotified = false
        internal var restart: () -> Unit = {}
    }
    // endregion generation
}

private const val DEFAULT_CHAT_MODEL = "deepseek-flash"

internal const val STREAM_UPDATE_INTERVAL_MILLIS = 33L

internal const val INITIAL_MODEL_LOOKUP_TIMEOUT_MILLIS = 5_000L

/**
 * Keeps the previous model only while its group id is still listed, rebinding it to the current
 * group object. Otherwise it falls back to the default choice.
 */
internal fun List<Group>.permittedChatChoice(previous: Choice?): Choice? = firstOrNull { group ->
    previous?.group?.id?.let { it == group.id } == true
}?.let { group ->
    previous?.copy(group = group)
} ?: defaultChatChoice()

// Group names are compared after NFKC normalization with whitespace and
// format characters removed and case folded.
internal fun List<Group>.defaultChatChoice(): Choice? = associateBy { group ->
    Normalizer.normalize(group.name, Normalizer.Form.NFKC)
        .filterNot { character ->
            character.isWhitespace() || character.category == CharCategory.FORMAT
        }
        .lowercase()
}.let { groups ->
    groups["deepseek"]
        ?: groups["deepseek官方"]
}?.let { group ->
    Choice(group, DEFAULT_CHAT_MODEL)
}

// Replaces the first user prompt with the given id by a new message on a forked branch.
internal fun Conversation.withEditedPrompt(id: String, text: String, attachments: List<Attachment>): Conversation? {
    val trimmed = text.trim()
    // Blank text with attachments is still an edit; only both empty is rejected.
    if (trimmed.isBlank() && attachments.isEmpty()) return null
    val index = messages.indexOfFirst { message ->
        message.id == id && message.role == "user"
    }
    if (index < 0) return null
    val replacement = Message(role = "user", text = trimmed, attachments = attachments)
    // Messages after the edited prompt are left off the forked branch.
    return forkAt(index, replacement.id, messages.take(index) + replacement)
}
