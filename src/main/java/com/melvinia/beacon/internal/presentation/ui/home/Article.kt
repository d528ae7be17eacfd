/*
 * A home-screen article; url is null unless given.
 */
package com.melvinia.beacon.internal.presentation.ui.home

data class Article(val id: String, val title: String, val url: String? = null)
