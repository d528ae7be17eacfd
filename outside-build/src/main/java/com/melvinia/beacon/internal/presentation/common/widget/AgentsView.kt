/*
 * Lays out a capped number of agent avatars as overlapping, horizontally offset children of a
 * FrameLayout. setConfig must run before renderAgents, because it picks the layouts and may set
 * the overlap fraction. renderAgents trims the chosen list, clears the old children and picks a
 * render path. Each path calls the private addView with a position and an elevation rank.
 * HeaderAvatar inflates each AvatarView and leaves its margin and elevation to a one-shot pre-draw
 * listener, since the avatar's width is only known after layout.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.core.view.OneShotPreDrawListener
import com.melvinia.beacon.domain.chat.agents.model.Agent
import com.melvinia.beacon.domain.chat.agents.model.AgentList
import com.melvinia.beacon.internal.presentation.extensions.view.dpToPx
import com.melvinia.beacon.internal.presentation.extensions.view.exitAnimation
import com.melvinia.beacon.ui.R

/**
 * Render the available agents in a fixed ViewGroup.
 *
 * The logic is the following:
 *  - Only the first `maxVisible` agents given to [renderAgents] are shown
 *  - In [Config.SimpleMode] the agents are laid out in order
 *  - If we have a single agent, we show it with the single avatar layout
 *  - If we have an odd number of agents, the middle one is drawn on top and
 *    the others get a higher elevation the closer they are to the middle
 *  - If we have an even number of agents, we lay them out in order
 */
internal class AgentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Turned off so children, and their elevation shadows, can draw beyond the bounds of this
        // view and its padding.
        clipChildren = false
        clipToPadding = false
    }

    private lateinit var config: Config
    private var currentAgents = listOf<Agent>()
    private var avatarOverlapPercentage: Float = DEFAULT_AVATAR_OVERLAP_PERCENTAGE
        set(value) {
            // Any value outside 0..1 throws, NaN included; 0 places avatars edge to edge and 1
            // gives them all the same start margin.
            if (value !in 0f..1f) throw IllegalArgumentException("The avatarOverlapPercentage must be a number contained in [0,1]")
            field = value
        }

    fun setConfig(config: Config) {
        // A null overlap keeps the value set earlier rather than restoring the default, and an
        // out-of-range value throws here before config is replaced.
        config.avatarOverlapPercentage?.let { avatarOverlapPercentage = it }
        this.config = config
    }

    fun renderAgents(
        agents: AgentList,
        enterAnimation: (View) -> Unit = {},
        isPrimary: Boolean = true,
        animateEmpty: Boolean = true,
        maxVisible: Int = DEFAULT_MAX_VISIBLE_AGENTS
    ) {
        // config is lateinit, so without this check reading it would fail with a less helpful
        // uninitialized-property error.
        if (!::config.isInitialized) {
            throw IllegalStateException("You must call setConfig first!")
        }
        // The unchanged-list check below compares this untrimmed list with currentAgents, which
        // holds only the first maxVisible items; for example, 7 agents with maxVisible 5 leave 5
        // in currentAgents.
        val agentsList = if (isPrimary) agents.primaryAgents else agents.secondaryAgents

        // Avoid rendering twice the same agents
        if (currentAgents == agentsList) return else currentAgents = agentsList.subList(0, maxVisible.coerceAtMost(agentsList.size))

        // Clear!
        removeAllViews()

        // Branch order matters: the empty case returns with no children and skips enterAnimation,
        // and SimpleMode is tested before the size checks so it never reaches the single path,
        // which is what lets addView cast config to AdaptiveMode there.
        when {
            currentAgents.isEmpty() -> {
                if (animateEmpty) exitAnimation()
                return
            }

            config is Config.SimpleMode -> renderSimpleMode()

            currentAgents.size == 1 -> renderSingle()

            currentAgents.size % 2 == 0 -> renderEven()

            else -> renderOdd()
        }

        // Enter animation
        enterAnimation(this)
    }

    private fun renderSimpleMode() {
        renderEven()
    }

    private fun renderSingle() {
        addView(HeaderAvatar.Type.SINGLE)
    }

    /**
     * Every avatar gets elevation rank 0 (4 dp), so here only the position index sets the
     * horizontal offset.
     */
    private fun renderEven() {
        for (i in currentAgents.indices) {
            addView(position = i)
        }
    }

    private fun renderOdd() {
        val size = currentAgents.size
        // For 5 agents mid is 2: positions 0 and 4 get rank 0 (4 dp), 1 and 3 get rank 1 (8 dp),
        // and position 2 gets rank 5 (24 dp), so the middle always sits above every pair.
        val mid = (size - 1) / 2

        for (i in 0 until mid) {
            // Both avatars of a pair share the same elevation, rising towards the middle
            addView(position = i, relativeElevationPosition = i)
            addView(position = size - 1 - i, relativeElevationPosition = i)
        }

        // We add the middle at the top
        addView(position = mid, relativeElevationPosition = size)
    }

    /**
     * position must be a valid index into currentAgents, since it chooses both which agent is
     * drawn and how far along the row its avatar is placed.
     */
    private fun addView(
        type: HeaderAvatar.Type = HeaderAvatar.Type.REGULAR,
        position: Int = 0,
        relativeElevationPosition: Int = 0
    ) {
        when (type) {
            HeaderAvatar.Type.REGULAR -> HeaderAvatar.regular(this, config, position, avatarOverlapPercentage, relativeElevationPosition)
            HeaderAvatar.Type.SINGLE -> HeaderAvatar.single(this, config as Config.AdaptiveMode)
        }.also {
            view ->
            val agent = currentAgents[position]
            view.renderAvatarOrInitials(
                photoUrl = agent.photoUrl,
                initials = agent.initials
            )
        }.also {
            // This call passes a View, so it resolves to the ViewGroup.addView overload rather
            // than to this private one.
            addView(it)
        }
    }

    sealed class Config {
        abstract val avatarOverlapPercentage: Float?

        data class SimpleMode(
            @LayoutRes val itemLayoutRes: Int,
            override val avatarOverlapPercentage: Float? = null
        ) : Config()

        data class AdaptiveMode(
            @LayoutRes val singleLayoutRes: Int,
            @LayoutRes val evenOddLayoutRes: Int,
            override val avatarOverlapPercentage: Float? = null
        ) : Config() {
            companion object {
                /**
                 * Preset using the library's header layouts with a null overlap, so setConfig
                 * keeps the current overlap value.
                 */
                val HEADER = AdaptiveMode(
                    R.layout.hs_beacon_view_avatar_single,
                    R.layout.hs_beacon_view_avatar_even_odd
                )
            }
        }
    }

    private companion object {
        private const val DEFAULT_MAX_VISIBLE_AGENTS = 5
        private const val DEFAULT_AVATAR_OVERLAP_PERCENTAGE: Float = 0.15f

        // Elevation step, in dp, between stacked avatars
        private const val DEFAULT_ELEVATION_MULTIPLIER = 4
    }

    private object HeaderAvatar {

        enum class Type {
            REGULAR,
            SINGLE
        }

        fun regular(
            parent: ViewGroup,
            config: Config,
            position: Int,
            overlapPercentage: Float,
            relativeElevationPosition: Int
        ): AvatarView {
            // In SimpleMode every avatar, even a lone one, uses itemLayoutRes; only AdaptiveMode
            // has a separate layout, used by single().
            val layout = when (config) {
                is Config.SimpleMode -> config.itemLayoutRes
                is Config.AdaptiveMode -> config.evenOddLayoutRes
            }
            return this.create(
                parent,
                layout,
                overlapPercentage,
                position,
                relativeElevationPosition
            )
        }

        fun single(
            parent: ViewGroup,
            config: Config.AdaptiveMode
        ) = create(parent, config.singleLayoutRes)

        private fun create(
            parent: ViewGroup,
            @LayoutRes layoutResId: Int,
            overlapPercentage: Float = 0f,
            position: Int = 0,
            relativeElevationPosition: Int = 0
        ): AvatarView {
            return LayoutInflater
                .from(parent.context)
                .inflate(layoutResId, parent, false)
                .let {
                    if (it !is AvatarView) {
                        throw IllegalStateException("The layout provided to AgentsView must be an AvatarView")
                    }
                    it
                }
                .also { view ->

                    val onPreDrawListener = {
                        // avatar size (width and height)
                        val size = view.width

                        val leftMarginWithoutOverlap = size * position
                        val leftMarginOverlapCompensation =
                            ((size * overlapPercentage) * position).toInt()

                        val totalLeftMargin =
                            leftMarginWithoutOverlap - leftMarginOverlapCompensation

                        view.layoutParams = FrameLayout.LayoutParams(size, size).apply {
                            marginStart = totalLeftMargin.coerceAtLeast(minimumValue = 0)
                        }

                        val elevation =
                            (relativeElevationPosition + 1) * DEFAULT_ELEVATION_MULTIPLIER

                        view.setAvatarElevation(elevation.dpToPx())
                    }

                    // Runs once, just before the first draw, when view.width is known. It swaps in
                    // square layout params of that width and sets marginStart to size*position
                    // minus the truncated overlap: with size 100 px, overlap 0.15 and position 2
                    // that is 200 - 30 = 170. Elevation becomes (rank + 1) * 4 dp.
                    OneShotPreDrawListener.add(
                        view,
                        onPreDrawListener
                    )
                }
        }
    }
}
