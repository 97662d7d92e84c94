/*
 * Runs one chat request for a generation and streams its updates through a channel to a consumer
 * coroutine launched alongside it. When the stream ends, the consumer writes the final answer and
 * a usage-based context measurement back into the conversation. If the server rejects the context
 * before any content has streamed, the context is rebuilt once through prepare and the request is
 * resent. Afterwards the channel is closed and the consumer joined, so the function returns only
 * after every update has been applied.
 */
package com.prinorio.chat

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runGeneration(
    initial: RequestContext, canRecoverOverflow: Boolean, conversation: Conversation,
    prepared: Ref.ObjectRef<RequestContext?>, answer: Ref.ObjectRef<Message>,
    model: AppViewModel, id: String, request: AppViewModel.Generation, lastCheckpoint: Ref.LongRef,
    onText: (String) -> Unit, usage: Ref.ObjectRef<ChatUsage?>, choice: Choice, deep: Boolean,
    search: Boolean, contextWindow: Int?, reservedOutput: Int, summaryWindow: Int?,
    summaryChoice: Choice, modelSwitch: Boolean, notifiedCompaction: Ref.BooleanRef
) {
    // Unlimited capacity means trySend in the chat callback does not fail because the consumer is
    // lagging.
    val updates = Channel<ChatUpdate>(Channel.UNLIMITED)
    // Set by the chat callback once content arrives; after that, a context rejection is no longer
    // retried.
    val receivedUpdate = AtomicBoolean(false)
    val consumer = launch {
        model.consumeChatUpdates(updates, answer, id, request, lastCheckpoint, onText, usage, prepared, conversation)
        // Skips the write-back when a different Generation object now holds id.
        if (model.generations[id] !== request) return@launch
        // The reported usage becomes the context measurement; a conversation without the message
        // is left unchanged.
        model.updateWhileGenerating(id, request.id) { conv, _ ->
            val final = answer.element
            // This is -1 when the answer's message is not in the conversation, and the
            // conversation is then returned unchanged.
            val current = conv.messages.indexOfFirst { it.id == final.id }
            if (current < 0) conv
            else conv.copy(
                messages = conv.messages.map { if (it.id == final.id) final else it },
                contextMeasurement = usage.element?.measurement(choice, final, prepared.element?.summary, search) ?: conv.contextMeasurement,
            )
        }
    }
    try {
        try {
            sendChat(model, choice, deep, search, contextWindow, canRecoverOverflow, receivedUpdate, updates, initial)
        } catch (failure: ApiFailure) {
            // Retry once with a compacted context, but only if the request was rejected before anything streamed.
            if (!failure.contextRejected || receivedUpdate.get() || !canRecoverOverflow) throw failure
            // Recovery starts from the summary the first attempt used, copying the conversation
            // only if it differs from the stored summary.
            val recoveryBase = if (initial.summary == conversation.contextSummary) conversation
            else conversation.copy(contextSummary = initial.summary)
            val recovered = try {
                model.prepare(
                    choice, contextWindow, search, reservedOutput, summaryWindow,
                    summaryChoice, modelSwitch, id, request, notifiedCompaction,
                    recoveryBase, true
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown as is, so it is not folded into the API failure.
                throw error
            } catch (error: Exception) {
                // Any other preparation error is attached to the original failure, and that
                // failure is what gets thrown.
                failure.addSuppressed(error)
                throw failure
            }
            // An unchanged summary would resend the same context, so the original failure is
            // thrown instead.
            if (recovered.summary == initial.summary) throw failure
            // Stored before resending so the consumer's measurement reads the recovered summary.
            prepared.element = recovered
            // Reuses the same channel and flag; a failure here propagates with no further retry.
            sendChat(model, choice, deep, search, contextWindow, canRecoverOverflow, receivedUpdate, updates, recovered)
        }
    } finally { updates.close(); consumer.join() }
}

/**
 * Streams one chat call for plan; checkpoint capture is turned off whenever overflow recovery is
 * allowed.
 */
private suspend fun sendChat(
    model: AppViewModel, choice: Choice, deep: Boolean, search: Boolean,
    contextWindow: Int?, canRecoverOverflow: Boolean, receivedUpdate: AtomicBoolean,
    updates: Channel<ChatUpdate>, plan: RequestContext
) = model.scopedChat(
    choice, plan.messages, deep, search,
    plan.outputLimit(choice.model, contextWindow), captureCheckpoints = !canRecoverOverflow
) {
    // Only updates carrying text, reasoning, sources, search activity or tool data set the flag;
    // other updates are still forwarded.
    if (it.text.isNotEmpty() || it.reasoning.isNotEmpty() || it.sources.isNotEmpty() ||
        it.searchActivity.isNotEmpty() || it.deepSeekTools != null
    ) receivedUpdate.set(true)
    // The result is ignored; on this unlimited channel trySend only fails once the channel is
    // closed.
    updates.trySend(it)
}
