package com.melvinia.beacon.internal.presentation.ui.article

import android.util.LruCache

/**
 * A bounded cache of article items, measured in characters of article text. The least recently
 * used items go first, and an article larger than the whole cache is not kept at all.
 */
internal class ArticleMemoryCache(maxCharacters: Int = DEFAULT_MAX_CHARACTERS) {

    /**
     * maxCharacters is the LruCache's maxSize, counted in the units sizeOf returns.
     */
    private val cache = object : LruCache<String, ArticleItem>(maxCharacters) {
        override fun sizeOf(key: String, value: ArticleItem): Int =
            (value as? ArticleItem.ArticleDetailItem)?.article?.text?.length?.coerceAtLeast(1) ?: 1
    }

    fun put(item: ArticleItem) {
        cache.put(item.articleId, item)
    }

    fun get(articleId: String): ArticleItem? = cache.get(articleId)

    fun getDetail(articleId: String): ArticleItem.ArticleDetailItem? = get(articleId) as? ArticleItem.ArticleDetailItem

    fun contains(articleId: String): Boolean = get(articleId) != null

    fun remove(articleId: String) {
        cache.remove(articleId)
    }

    /**
     * The same as remove.
     */
    fun evict(articleId: String) = remove(articleId)

    private companion object {
        const val DEFAULT_MAX_CHARACTERS = 500_000
    }
}
