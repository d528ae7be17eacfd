/*
 * Declares the HTTP endpoints the SDK calls as Retrofit suspend functions, and builds an
 * implementation from a base URL with the shared Moshi instance as its JSON converter. Endpoints
 * returning Response<T> leave the status to the caller. Those returning a bare body type throw
 * retrofit2.HttpException on a non-2xx reply.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.core.model.adapter.BeaconFocusModeArticleAdapter
import com.melvinia.beacon.internal.data.remote.chat.ChatRatingRequestBodyApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThread
import com.melvinia.beacon.internal.domain.model.Page
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The SDK's remote API. The base URL is the host's setting; nothing here names a server.
 */
internal interface BeaconApi {

    /**
     * Wrapped in Response, so an error status arrives as a value with a null body instead of as an
     * exception.
     */
    @GET("articles/{id}")
    suspend fun article(@Path("id") articleId: String): Response<ArticleDetailsApi>

    @POST("articles/{id}/rating")
    suspend fun rateArticle(@Path("id") articleId: String, @Body rating: ArticleRatingApi): Response<Unit>

    /**
     * A non-2xx reply throws. Fields missing from the JSON take ConfigApi's Kotlin defaults
     * through KotlinJsonAdapterFactory.
     */
    @GET("config")
    suspend fun config(): ConfigApi

    @GET("beacons/{id}")
    suspend fun beacon(@Path("id") beaconId: String): Response<BeaconHomeApi>

    @GET("search/articles")
    suspend fun searchArticles(@Query("query") query: String, @Query("page") page: Int): SearchResultsApi

    @GET("conversations/{id}")
    suspend fun conversation(@Path("id") conversationId: String): ConversationApi

    @GET("conversations/{id}/threads")
    suspend fun conversationThreads(@Path("id") conversationId: String, @Query("page") page: Int): Page<ConversationThread>

    @POST("conversations/{id}/threads/{threadId}/read")
    suspend fun markThreadAsRead(@Path("id") conversationId: String, @Path("threadId") threadId: String): Response<Unit>

    @Streaming
    @GET("attachments/{id}")
    suspend fun attachment(@Path("id") attachmentId: String): ResponseBody

    /** A customer's conversations, from offset on. */
    @GET("conversations")
    suspend fun conversations(@Query("email") email: String, @Query("offset") offset: Int): ConversationsPageApi

    /**
     * The filename goes in the query string and the raw bytes as the body; the returned key is
     * what MessageApi.attachments lists.
     */
    @POST("attachments")
    suspend fun uploadAttachment(@Query("filename") filename: String, @Body file: RequestBody): AttachmentKeyApi

    @POST("messages")
    suspend fun sendMessage(@Body message: MessageApi): Response<Unit>

    @POST("conversations/{id}/replies")
    suspend fun sendReply(@Path("id") conversationId: String, @Body reply: ReplyApi): Response<Unit>

    @POST("chat/rating")
    suspend fun rateChat(@Body rating: ChatRatingRequestBodyApi): Response<Unit>

    companion object {
        // Adapters are asked in the order they were added, so BeaconFocusModeArticleAdapter
        // handles its types before the reflective factory does.
        val moshi: Moshi = Moshi.Builder()
            .add(BeaconFocusModeArticleAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()

        // Retrofit rejects a base URL whose path doesn't end in "/". The relative paths above
        // resolve under it; for example, base path /api/ plus articles/7 gives /api/articles/7.
        fun create(baseUrl: String): BeaconApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(BeaconApi::class.java)
    }
}
