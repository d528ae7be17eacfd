/*
 * Loads a conversation and its pages of threads, marks threads read, and clears a conversation's
 * notification. The two fetch use cases turn exceptions into result types. Marking a thread read
 * throws on failure instead.
 */
package com.melvinia.beacon.core.domain.usecase.conversation

import android.app.NotificationManager
import android.content.Context
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.Page
import java.util.concurrent.ConcurrentHashMap
import retrofit2.HttpException

sealed class ConversationResult {
    data class Success(val conversation: ConversationApi, val fromCache: Boolean) : ConversationResult()
    data class Failure(val exception: Exception) : ConversationResult()
}

sealed class ConversationThreadsResult {
    data class Success(val threads: Page<ConversationThread>, val page: Int) : ConversationThreadsResult()
    data class Failure(val exception: Exception) : ConversationThreadsResult()
}

/**
 * Keeps the last copy of each conversation it fetched, and gives that copy when the API can't be
 * reached.
 */
internal class GetConversationUseCase(private val api: BeaconApi) {
    /**
     * In memory and per instance: a fresh use case starts with no copies. The concurrent map lets
     * overlapping calls write safely.
     */
    private val cache = ConcurrentHashMap<String, ConversationApi>()

    suspend fun execute(conversationId: String): ConversationResult = try {
        val conversation = api.conversation(conversationId)
        // Each successful fetch replaces the stored copy for that id.
        cache[conversationId] = conversation
        ConversationResult.Success(conversation, fromCache = false)
    } catch (exception: Exception) {
        // Example: a first fetch succeeds and a second fails, so the second returns the first copy
        // with fromCache = true. With no copy stored, the caller gets Failure with the exception.
        cache[conversationId]?.let { ConversationResult.Success(it, fromCache = true) }
            ?: ConversationResult.Failure(exception)
    }
}

internal class GetConversationThreadsUseCase(private val api: BeaconApi) {
    suspend fun execute(conversationId: String, page: Int): ConversationThreadsResult = try {
        // The requested page number is passed back with the threads, so the caller can tell pages
        // apart.
        ConversationThreadsResult.Success(api.conversationThreads(conversationId, page), page)
    } catch (exception: Exception) {
        ConversationThreadsResult.Failure(exception)
    }
}

internal class MarkConversationThreadAsReadUseCase(private val api: BeaconApi) {
    suspend operator fun invoke(conversationId: String, threadId: String) {
        val response = api.markThreadAsRead(conversationId, threadId)
        // A non-2xx status throws HttpException. Exceptions from the call itself pass through.
        if (!response.isSuccessful) throw HttpException(response)
    }
}

/**
 * Removes the notification that a new reply to the conversation posted, tagged with its id.
 */
class ClearConversationNotificationUseCase(context: Context) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Cancels only the notification posted with this same tag and NOTIFICATION_ID.
     */
    fun execute(conversationId: String) = notificationManager.cancel(conversationId, NOTIFICATION_ID)

    companion object {
        const val NOTIFICATION_ID = 1
    }
}
