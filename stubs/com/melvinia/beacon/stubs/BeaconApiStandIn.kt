/*
 * STAND-IN: the SDK's remote API cannot be had here. This is a MockWebServer Dispatcher that
 * answers the routes of BeaconApi from what it is given in memory, and keeps what is posted to it.
 * Tests and the example start it on loopback with start().
 */
package com.melvinia.beacon.stubs

import com.melvinia.beacon.internal.data.remote.ArticleDetailsApi
import com.melvinia.beacon.internal.data.remote.AttachmentKeyApi
import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.BeaconHomeApi
import com.melvinia.beacon.internal.data.remote.ConfigApi
import com.melvinia.beacon.internal.data.remote.ConversationsPageApi
import com.melvinia.beacon.internal.data.remote.SearchResultsApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.model.SerializableSuggestedArticle
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_NO_CONTENT
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

internal class BeaconApiStandIn : Dispatcher() {

    /** A request body the stand-in took, with the path it was sent to. */
    data class Post(val path: String, val body: String)

    @Volatile
    var config: ConfigApi? = null
    val beacons = ConcurrentHashMap<String, BeaconHomeApi>()
    val articles = ConcurrentHashMap<String, ArticleDetailsApi>()
    /** Each conversation with all its threads; they are served newest first, a page at a time. */
    val conversations = ConcurrentHashMap<String, ConversationApi>()

    /** Each customer's conversations, by email. */
    val customerConversations = ConcurrentHashMap<String, List<ConversationPreviewApi>>()
    /** Files by key: those uploaded are kept under a new key, named after the file. */
    val attachments = ConcurrentHashMap<String, ByteArray>()
    private val uploads = AtomicInteger()
    val posts = CopyOnWriteArrayList<Post>()

    fun start(): MockWebServer = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getLoopbackAddress(), 0)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return notFound()
        val path = url.pathSegments.joinToString("/")
        val route = Route(request.method ?: "", url.pathSegments)
        return when {
            route.matches("GET", "config") -> json(config)
            route.matches("GET", "beacons", "*") -> json(beacons[route[1]])
            route.matches("GET", "search", "articles") ->
                search(url.queryParameter("query").orEmpty(), url.queryParameter("page")?.toIntOrNull() ?: 1)
            route.matches("GET", "articles", "*") -> json(articles[route[1]])
            route.matches("POST", "articles", "*", "rating") ->
                if (articles.containsKey(route[1])) record(path, request) else notFound()
            route.matches("GET", "conversations") -> {
                val all = customerConversations[url.queryParameter("email")].orEmpty()
                val offset = url.queryParameter("offset")?.toIntOrNull() ?: 0
                json(ConversationsPageApi(all.drop(offset).take(PAGE_SIZE), all.size > offset + PAGE_SIZE))
            }
            route.matches("GET", "conversations", "*") ->
                json(conversations[route[1]]?.let { it.copy(threads = threadPage(it, 1)) })
            route.matches("GET", "conversations", "*", "threads") -> json(conversations[route[1]]?.let {
                val page = url.queryParameter("page")?.toIntOrNull() ?: 1
                mapOf("items" to threadPage(it, page), "page" to page) // a Page, which Moshi can't write without its type
            })
            route.matches("POST", "conversations", "*", "threads", "*", "read") ->
                if (conversations.containsKey(route[1])) record(path, request) else notFound()
            route.matches("GET", "attachments", "*") ->
                attachments[route[1]]?.let { MockResponse().setBody(Buffer().write(it)) } ?: notFound()
            route.matches("POST", "attachments") -> {
                val key = "${uploads.incrementAndGet()}-${url.queryParameter("filename")}"
                attachments[key] = request.body.readByteArray()
                json(AttachmentKeyApi(key))
            }
            route.matches("POST", "messages") -> record(path, request)
            route.matches("POST", "conversations", "*", "replies") ->
                if (conversations.containsKey(route[1])) record(path, request) else notFound()
            route.matches("POST", "chat", "rating") -> record(path, request)
            else -> notFound()
        }
    }

    /** Articles whose title or text holds the query, by id, a page at a time. */
    private fun search(query: String, page: Int): MockResponse {
        val found = articles.values.filter { it.title.contains(query, true) || it.text.contains(query, true) }
            .sortedBy { it.id }
        val pageItems = found.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        return json(
            SearchResultsApi(pageItems.map { SerializableSuggestedArticle(it.id, title = it.title) }, found.size > page * PAGE_SIZE)
        )
    }

    private fun threadPage(conversation: ConversationApi, page: Int) = conversation.threads
        .sortedByDescending { it.createdAt }.drop((page - 1) * THREAD_PAGE_SIZE).take(THREAD_PAGE_SIZE)

    private fun record(path: String, request: RecordedRequest): MockResponse {
        posts += Post(path, request.body.readUtf8())
        return MockResponse().setResponseCode(HTTP_NO_CONTENT)
    }

    private fun json(value: Any?): MockResponse = value?.let {
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(BeaconApi.moshi.adapter(Any::class.java).toJson(it))
    } ?: notFound()

    private fun notFound() = MockResponse().setResponseCode(HTTP_NOT_FOUND)

    private class Route(private val method: String, private val segments: List<String>) {
        operator fun get(index: Int): String = segments[index]

        fun matches(method: String, vararg pattern: String): Boolean =
            this.method == method && segments.size == pattern.size &&
                pattern.indices.all { pattern[it] == "*" || pattern[it] == segments[it] }
    }

    private companion object {
        const val PAGE_SIZE = 5
        const val THREAD_PAGE_SIZE = 10
    }
}
