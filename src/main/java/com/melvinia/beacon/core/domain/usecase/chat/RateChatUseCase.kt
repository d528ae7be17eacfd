/*
 * Sends a chat rating with optional feedback and throws HttpException on any non-2xx response.
 */
package com.melvinia.beacon.core.domain.usecase.chat

import com.melvinia.beacon.internal.data.remote.BeaconApi
import com.melvinia.beacon.internal.data.remote.chat.ChatRatingRequestBodyApi
import retrofit2.HttpException

class RateChatUseCase internal constructor(private val api: BeaconApi) {

    /**
     * These codes go to the API: POSITIVE as 1, NEUTRAL as 2, NEGATIVE as 3.
     */
    enum class Rating(val code: Int) {
        POSITIVE(1),
        NEUTRAL(2),
        NEGATIVE(3)
    }

    /**
     * Throws when the rating is not taken.
     */
    suspend fun rateChat(rating: Rating, feedback: String?) {
        // A null feedback is passed through as null comments.
        val response = api.rateChat(ChatRatingRequestBodyApi(comments = feedback, code = rating.code))
        if (!response.isSuccessful) throw HttpException(response)
    }
}
