/*
 * Groups six defaulted values for a section title, with separate light and dark entries; callers
 * can override any of them by name or through the data class copy.
 */
package com.stripe.android.ui.core.elements

import androidx.compose.ui.l.a0
import androidx.compose.ui.t.f0.j_2
import androidx.compose.ui.u.g_2
import androidx.compose.ui.u.q_2
import androidx.compose.ui.u.r

data class SectionTitle(
    val light: a0 = a0.a.c(),
    val dark: a0 = a0.a.j(),
    val fontWeight: j_2 = j_2.a.a(),
    val paddingBottom: g_2 = g_2(4f),
    val letterSpacing: q_2 = r.d(-0.01f),
    val fontSize: q_2 = r.e(13)
)
