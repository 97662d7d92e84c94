package com.prinorio.chat

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Sends the composer's prompt and attachments in the conversation on screen. */
internal fun AppViewModel.send(text: String, onReply: (String) -> Unit = {}) {
    val id = ui.activeId ?: return
    val prompt = text.trim()
    if (ui.choice == null || id in generations || prompt.isBlank() && ui.attachments.isEmpty()) return
    val message = Message(role = "user", text = prompt, attachments = ui.attachments)
    val current = ui.activeConversation ?: Conversation(id = id)
    // The first message names the conversation.
    val titled = if (current.messages.isNotEmpty()) current
    else current.copy(title = titleFromFirstMessage(message), titleOrigin = ConversationTitleOrigin.FirstMessage)
    draftEpoch++
    ui = ui.copy(attachments = emptyList())
    generate(titled.copy(messages = titled.messages + message, timestamp = System.currentTimeMillis()), null, onReply)
}

/** Asks again for a reply (or for the reply to a prompt); the old one stays until new text arrives. */
internal fun AppViewModel.regenerate(id: String, onReply: (String) -> Unit = {}) {
    val conversation = ui.activeConversation?.takeIf { it.id !in generations } ?: return
    val index = conversation.messages.indexOfFirst { it.id == id }
    if (index < 0) return
    val end = if (conversation.messages[index].role == "user") index + 1 else index
    if (conversation.messages.take(end).none { it.role == "user" }) return
    generate(conversation.copy(messages = conversation.messages.take(end)), conversation, onReply)
}

internal fun AppViewModel.beginEdit(id: String) {
    val message = ui.activeConversation?.messages?.firstOrNull { it.id == id && it.role == "user" } ?: return
    if (ui.generating) return
    draftEpoch++
    ui = ui.copy(editingId = id, editAttachments = message.attachments, importingAttachments = false)
}

internal fun AppViewModel.cancelEdit() {
    // Files added during the edit go; the prompt's own stay with it.
    val added = ui.editAttachments - ui.activeConversation?.allAttachments().orEmpty().toSet()
    draftEpoch++
    ui = ui.copy(editingId = null, editAttachments = emptyList(), importingAttachments = false)
    scope.launch(Dispatchers.IO) { deleteDraftFiles(added) }
}

/** Sends an edited prompt as a new version of it (withEditedPrompt forks the conversation there). */
internal fun AppViewModel.edit(id: String, text: String, onReply: (String) -> Unit = {}) {
    val conversation = ui.activeConversation?.takeIf { it.id !in generations } ?: return
    val edited = conversation.withEditedPrompt(id, text, ui.editAttachments) ?: return
    draftEpoch++
    ui = ui.copy(editingId = null, editAttachments = emptyList(), importingAttachments = false)
    generate(edited, conversation, onReply)
}

internal fun AppViewModel.moveVersion(id: String, offset: Int) {
    val conversation = ui.activeConversation?.takeIf { it.id !in generations } ?: return
    val moved = conversation.moveVersion(id, offset) ?: return
    updateConversation(moved.id) { moved }
    saveHistory()
}

/** Stops the reply of the conversation on screen; what arrived stays. */
internal fun AppViewModel.stop() {
    generations[ui.activeId]?.job?.cancel()
}

/** GenerationService ran out of foreground time: the running replies stop and the user is told. */
internal fun AppViewModel.backgroundTimeLimit() {
    if (generations.isEmpty()) return
    generations.values.toList().forEach { it.job?.cancel() }
    notify("后台运行时间已到，回复生成已停止")
}

/** Starts GenerationService in the foreground whenever replies are streaming; it stops itself at 0. */
internal fun AppViewModel.watchGenerations(context: Context) = scope.launch {
    generationCount.collect { count ->
        if (count > 0) ContextCompat.startForegroundService(context, Intent(context, GenerationService::class.java))
    }
}

/**
 * Streams the reply to the last prompt of [conversation] (one reply per conversation). The summary
 * model is the site's default DeepSeek choice when there is one, unless [summaryOverride] says
 * otherwise (the fallback after its group was denied).
 */
private fun AppViewModel.generate(
    conversation: Conversation, rewrite: Conversation?, onReply: (String) -> Unit, summaryOverride: Choice? = null,
) {
    val choice = ui.choice ?: return
    val id = conversation.id
    val deep = ui.deep
    val search = webSearchForPrompt(ui.search, conversation.messages.lastOrNull { it.role == "user" })
    val contextWindow = choice.contextWindow ?: modelTokenLimits(choice.model)?.contextWindow
    val reserved = reservedChatOutputTokens(choice, search)
    val summaryChoice = summaryOverride ?: ui.groups.defaultChatChoice() ?: choice
    val summaryWindow = summaryChoice.contextWindow ?: modelTokenLimits(summaryChoice.model)?.contextWindow
    val previous = conversation.messages.lastOrNull { it.role == "assistant" }?.answeredBy
    val modelSwitch = previous != null && (previous.group.id != choice.group.id || previous.model != choice.model)
    val answer = Ref.ObjectRef<Message>().apply { element = Message(role = "assistant", text = "", answeredBy = choice) }
    val request = AppViewModel.Generation(rewrite)
    request.restart = { generate(conversation, rewrite, onReply, choice) }
    generations[id] = request
    generationCount.value = generations.size
    ui = ui.copy(
        conversations = listOf(conversation.copy(messages = conversation.messages + answer.element)) +
            ui.conversations.filterNot { it.id == id },
        generatingIds = ui.generatingIds + id,
    )
    if (rewrite == null) saveHistory()
    request.job = scope.launch {
        try {
            val notified = Ref.BooleanRef()
            val initial = prepare(
                choice, contextWindow, search, reserved, summaryWindow, summaryChoice, modelSwitch,
                id, request, notified, conversation, false,
            )
            val prepared = Ref.ObjectRef<RequestContext?>().apply { element = initial }
            coroutineScope {
                runGeneration(
                    initial, true, conversation, prepared, answer, this@generate, id, request, Ref.LongRef(), {},
                    Ref.ObjectRef(), choice, deep, search, contextWindow, reserved, summaryWindow,
                    summaryChoice, modelSwitch, notified,
                )
            }
            if (generations[id] === request && ui.activeId == id) onReply(answer.element.text)
        } catch (_: CancellationException) {
            // Stopped: what arrived stays.
        } catch (error: Exception) {
            if (generations[id] === request) {
                if (error is ApiFailure && error.jingyiGroupForbidden) refreshDeniedGroup(choice.group.id)
                notify(displayMessage(error))
            }
        } finally {
            finishGeneration(id, request, answer.element)
        }
    }
}

private fun AppViewModel.finishGeneration(id: String, request: AppViewModel.Generation, answer: Message) {
    // A fallback retry has taken the conversation over.
    if (generations[id] !== request) return
    generations.remove(id)
    generationCount.value = generations.size
    ui = ui.copy(generatingIds = ui.generatingIds - id)
    val rewrite = request.rewrite
    // No text arrived: a regenerate or edit leaves the conversation as it was; an empty reply goes.
    if (rewrite != null) updateConversation(id) { rewrite }
    else updateConversation(id) { conv ->
        conv.copy(messages = conv.messages.filterNot { it.id == answer.id && it.text.isEmpty() && it.reasoning.isEmpty() })
    }
    saveHistory()
}

private fun AppViewModel.updateConversation(id: String, change: (Conversation) -> Conversation) {
    ui = ui.copy(conversations = ui.conversations.map { if (it.id == id) change(it) else it })
}

internal suspend fun AppViewModel.scopedChat(
    choice: Choice, messages: List<Message>, deep: Boolean, search: Boolean, completionTokenBudget: Int?,
    captureCheckpoints: Boolean, onUpdate: (ChatUpdate) -> Unit,
) {
    val accepted = AtomicBoolean(false)
    // Replies that must be complete (summaries) get no protocol fallback.
    authorized { token ->
        scopedChatOnIo(token, choice, messages, deep, search, completionTokenBudget, captureCheckpoints, !captureCheckpoints, accepted, onUpdate)
    }
}

/** The request context for [conversation]; a summary made on the way is saved with it. */
internal suspend fun AppViewModel.prepare(
    choice: Choice, contextWindow: Int?, search: Boolean, reservedOutput: Int, summaryWindow: Int?,
    summaryChoice: Choice, modelSwitch: Boolean, id: String, request: AppViewModel.Generation,
    notifiedCompaction: Ref.BooleanRef, conversation: Conversation, force: Boolean,
): RequestContext {
    val plan = buildRequestContext(
        conversation, choice, contextWindow, search, reservedOutput, summaryWindow, summaryChoice,
        modelSwitch, force, id, request, notifiedCompaction,
    )
    plan.summary?.takeIf { it != conversation.contextSummary }?.let { saveGeneratedSummary(id, request, it) }
    return plan
}

/** Compaction began: the user hears of it once a reply. */
internal suspend fun AppViewModel.refreshGeneration(id: String, request: AppViewModel.Generation) {
    if (request.compactionNotified) return
    request.compactionNotified = true
    notifyCompacting(id, request)
}

/** The summary model's group was denied: the groups are reloaded and the reply restarts with the chat's own group summarizing. */
internal suspend fun AppViewModel.retryWithGroupFallback(id: String, request: AppViewModel.Generation, summaryChoice: Choice) {
    if (generations[id] !== request) return
    refreshDeniedFor(id, request, summaryChoice)
    request.restart()
}

internal fun AppViewModel.saveCompaction(id: String, request: AppViewModel.Generation, summary: ContextSummary) {
    if (generations[id] !== request) return
    updateConversation(id) { it.copy(contextSummary = summary) }
    request.rewrite = request.rewrite?.copy(contextSummary = summary)
    // A pending rewrite is not saved before its text arrives.
    if (request.rewrite == null) saveHistory()
}

/** A listed group answered that it is denied to this account: the group list is loaded again. */
internal fun AppViewModel.refreshDeniedGroup(groupId: Long) {
    if (ui.groups.any { it.id == groupId }) loadGroups()
}

internal fun AppViewModel.applyAnswer(
    id: String, answer: Ref.ObjectRef<Message>, prepared: Ref.ObjectRef<RequestContext?>, conversation: Conversation,
) {
    val message = answer.element
    updateConversation(id) { conv -> conv.copy(messages = conv.messages.map { if (it.id == message.id) message else it }) }
}

internal fun AppViewModel.saveHistory() = saveConversations()

/** Changes the conversation [id] while [generation] is still its running reply. */
internal fun AppViewModel.updateWhileGenerating(
    id: String, generation: String, action: (Conversation, AppViewModel.Generation) -> Conversation,
) {
    val request = generations[id]?.takeIf { it.id == generation } ?: return
    updateConversation(id) { action(it, request) }
}

/** The reported usage as the measurement later requests of this model are sized from. */
internal fun ChatUsage.measurement(choice: Choice, answer: Message, summary: ContextSummary?, search: Boolean): ContextMeasurement? {
    val tokens = (promptTokens ?: return null) + (visibleOutputTokens ?: estimateTextTokens(answer.text).toInt())
    return if (tokens > 0) ContextMeasurement(choice.group.id, choice.model, answer.id, summary?.throughMessageId, search, tokens) else null
}
