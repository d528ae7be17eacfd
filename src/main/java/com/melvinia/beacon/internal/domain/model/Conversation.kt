package com.melvinia.beacon.internal.domain.model

/**
 * A conversation with its first page of threads; threadCount counts them all, and firstThread is a
 * preview of the thread that opened it. Dates are ISO-8601 instants. linkedArticleIds maps the
 * links in its threads to the articles they open.
 */
data class ConversationApi(
    val id: String,
    val subject: String?,
    val threadCount: Int,
    val threads: List<ConversationThread>,
    val firstThread: ConversationThreadPreviewApi,
    val linkedArticleIds: Map<String, String> = emptyMap()
)

/**
 * A thread is a message or a chat; only the thread carries an optional transcript.
 */
enum class ConversationType { MESSAGE, CHAT }

/**
 * Who wrote a thread: the customer (isSelf) or an agent.
 */
data class ThreadCreator(
    val isSelf: Boolean,
    val name: String? = null,
    val initials: String? = null,
    val image: String? = null
)

/**
 * createdBy may be null; customerViewed defaults to false, so a thread counts as unread unless the
 * API says otherwise.
 */
data class ConversationThread(
    val id: String,
    val type: ConversationType,
    val createdAt: String,
    val body: String? = null,
    val createdBy: ThreadCreator? = null,
    val attachments: List<BeaconAttachment> = emptyList(),
    val customerViewed: Boolean = false,
    val transcript: ChatTranscript? = null
)

/**
 * id may be null here, unlike a ConversationThread's.
 */
data class ConversationThreadPreviewApi(
    val id: String?,
    val preview: String?,
    val createdAt: String,
    val createdBy: ThreadCreator? = null
)

data class ChatTranscript(val events: List<TranscriptEvent>, val agents: List<BeaconAgent>)

data class TranscriptAuthor(val id: String, val isSelf: Boolean)

data class TranscriptEvent(
    val author: TranscriptAuthor,
    val createdAt: String,
    val body: String? = null,
    val attachments: List<BeaconAttachment> = emptyList()
)

data class BeaconAttachment(val id: String, val filename: String)

data class ThreadInfo(val id: String, val createdAt: String)

/**
 * One page of a longer list.
 */
data class Page<T>(val items: List<T>, val page: Int) {
    object Utils {
        /**
         * True only when count exceeds pageSize: 21 items on pages of 20 gives true, exactly 20
         * gives false.
         */
        fun hasMorePages(count: Int, pageSize: Int): Boolean = count > pageSize
    }
}

/**
 * One of a customer's conversations, as listed among their previous ones.
 */
data class ConversationPreviewApi(val id: String, val subject: String?, val threadCount: Int)
