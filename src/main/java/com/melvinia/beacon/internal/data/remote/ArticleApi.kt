package com.melvinia.beacon.internal.data.remote

/**
 * An article as the API serves it; links maps each link id in the text to the article it opens.
 */
data class ArticleDetailsApi(
    val id: String,
    val title: String,
    val text: String,
    val links: Map<String, String> = emptyMap()
)

/**
 * Request body of a rating: true for helpful, false for not.
 */
data class ArticleRatingApi(val helpful: Boolean)
