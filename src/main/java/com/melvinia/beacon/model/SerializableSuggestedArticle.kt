package com.melvinia.beacon.model

import f.i.a.g_2

/**
 * All fields default to null, so callers must handle an absent id, url or title.
 */
data class SerializableSuggestedArticle(
  @g_2(name = "id") val id: String? = null,
  @g_2(name = "url") val url: String? = null,
  @g_2(name = "title") val title: String? = null
)
