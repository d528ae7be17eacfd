package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.core.model.adapter.BeaconFocusModeArticleAdapter
import com.melvinia.beacon.internal.data.remote.chat.ChatRatingRequestBodyApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The SDK's remote API. The base URL is the host's setting; nothing here names a server.
 */
internal interface BeaconApi {

    @GET("articles/{id}")
    suspend fun article(@Path("id") articleId: String): Response<ArticleDetailsApi>

    @POST("articles/{id}/rating")
    suspend fun rateArticle(@Path("id") articleId: String, @Body rating: ArticleRatingApi): Response<Unit>

    @GET("config")
    suspend fun config(): ConfigApi

    @GET("beacons/{id}")
    suspend fun beacon(@Path("id") beaconId: String): Response<BeaconHomeApi>

    @GET("search/articles")
    suspend fun searchArticles(@Query("query") query: String, @Query("page") page: Int): SearchResultsApi

    @POST("chat/rating")
    suspend fun rateChat(@Body rating: ChatRatingRequestBodyApi): Response<Unit>

    companion object {
        val moshi: Moshi = Moshi.Builder()
            .add(BeaconFocusModeArticleAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()

        fun create(baseUrl: String): BeaconApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(BeaconApi::class.java)
    }
}
