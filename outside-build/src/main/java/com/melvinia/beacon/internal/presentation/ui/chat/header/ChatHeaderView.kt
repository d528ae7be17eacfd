/*
 * Drives the chat screen's header, which lives in a MotionLayout, through an MVI store fetched
 * from Koin. Calls from the activity become ChatHeaderAction dispatches. The store's states are
 * written into the title, subtitle, avatar and assigned-agent views, and its events are passed to
 * ChatMotionDelegate, which runs the header transitions. Setup wires the back and exit buttons,
 * tints the header from BeaconColors, listens for the keyboard, and dispatches KeyboardShown once
 * if the activity is already active.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleObserver
import com.melvinia.beacon.core.common.di.BeaconKoinComponent
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.common.widget.AgentsView
import com.melvinia.beacon.internal.presentation.common.widget.AvatarView
import com.melvinia.beacon.internal.presentation.extensions.common.applyColors
import com.melvinia.beacon.internal.presentation.extensions.common.isActivityActive
import com.melvinia.beacon.internal.presentation.extensions.common.setTintedDrawable
import com.melvinia.beacon.internal.presentation.mvi.base.MviPresenter
import com.melvinia.beacon.internal.presentation.mvi.base.MviStore
import com.melvinia.beacon.internal.presentation.mvi.base.MviView
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.chat.ChatMotionDelegate
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent
import com.melvinia.beacon.ui.R
import kotlin.LazyThreadSafetyMode.NONE
import kotlinx.android.extensions.LayoutContainer
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.koin.core.qualifier.named
import timber.log.Timber

/**
 * The constructor is private, so instances come only from create, which also binds the view to the
 * activity's lifecycle.
 */
class ChatHeaderView private constructor(
    override val containerView: MotionLayout,
    private val motionSceneDelegate: ChatMotionDelegate
) : MviView<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent>,
    LayoutContainer,
    BeaconKoinComponent,
    LifecycleObserver {
    companion object {
        /**
         * The activity's layout must contain chatMotionLayout. The init block runs before apply,
         * so the store is already read and may get a dispatch before bindToLifecycle is called.
         */
        fun create(
            chatActivity: ChatActivity,
            motionSceneDelegate: ChatMotionDelegate
        ): ChatHeaderView {
            val motionLayout: MotionLayout = chatActivity.findViewById(R.id.chatMotionLayout)
            return ChatHeaderView(
                containerView = motionLayout,
                motionSceneDelegate = motionSceneDelegate
            ).apply {
                bindToLifecycle(chatActivity)
            }
        }
    }

    // The header's store is registered under its own Koin qualifier
    override val store: MviStore<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent> by lazy(
        NONE
    ) {
        // lazy(NONE) has no locking, so the first access must come from a single thread. Here that
        // is the init block, which runs on construction.
        getKoin().get<MviStore<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent>>(named("CV_CHAT_HEADER"))
    }
    /**
     * Unlike the other lazies, this one uses the default synchronized lazy. In this class, only
     * restoreState and saveState read it, so the presenter is built on the first of those calls.
     */
    private val presenter: MviPresenter<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent> by lazy {
        createPresenter()
    }

    private val style: BeaconColors by lazy(NONE) { getKoin().get<BeaconColors>() }
    private val strings: StringResolver by lazy(NONE) { getKoin().get<StringResolver>() }
    /**
     * The Activity casts below depend on this context being an Activity. With any other context,
     * the keyboard listener and the initial dispatch are skipped without any error.
     */
    private val context: Context = containerView.context

    /**
     * Both listeners are read when a click happens, not when it is wired. They can be assigned
     * after construction, and clicks before that are ignored.
     */
    var onExitClickListener: ((View) -> Unit)? = null
    var onBackClickListener: ((View) -> Unit)? = null

    init {
        with(containerView) {
            with(findViewById<ImageView>(R.id.btnBack)) {
                contentDescription = strings.navigationButtonDescription()
                setOnClickListener {
                    this@ChatHeaderView.onBackClickListener?.invoke(it)
                }
            }
            with(findViewById<ImageView>(R.id.btnExit)) {
                // The exit button gets the same navigation description as the back button.
                contentDescription = strings.navigationButtonDescription()
                setOnClickListener {
                    this@ChatHeaderView.onExitClickListener?.invoke(it)
                }
            }
            with(findViewById<AgentsView>(R.id.headerAvatars)) {
                setConfig(AgentsView.Config.AdaptiveMode.HEADER)
            }
        }

        // Theming runs before the first dispatch. That dispatch touches the store, so the Koin
        // lookup for the store happens during construction.
        applyTheme()
        registerKeyboardListener()
        dispatchWhenActivityActive()
    }

    /**
     * The dispatch only happens when the context is an Activity and isActivityActive reports true.
     * Otherwise nothing is sent until the keyboard opens.
     */
    private fun dispatchWhenActivityActive() {
        (context as? Activity)?.takeIf { it.isActivityActive() }?.apply {
            dispatchDefaultEvent()
        }
    }

    private fun registerKeyboardListener() {
        (context as? Activity)?.apply {
            KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    // Only the opening of the keyboard dispatches. Closing it sends nothing, so
                    // the store sees KeyboardShown once per opening.
                    if (isOpen) {
                        this@ChatHeaderView.dispatchDefaultEvent()
                    }
                }
            })
        }
    }

    /**
     * The primary color fills the header backgrounds, and the primary text color tints the back
     * and exit icons.
     */
    private fun applyTheme() {
        with(containerView) {
            findViewById<TextView>(R.id.title).applyColors(style)
            findViewById<TextView>(R.id.subtitle1).applyColors(style)
            findViewById<TextView>(R.id.assignedAgentName).applyColors(style)

            findViewById<ImageView>(R.id.toolbarHeader)
                .setBackgroundColor(style.primaryColor())
            findViewById<View>(R.id.headerCollapsibleSection)
                .setBackgroundColor(style.primaryColor())

            findViewById<ImageView>(R.id.headerCurvedSection)
                .apply {
                    // This tints the drawable already set as the view's background, so
                    // headerCurvedSection must have a background in the layout.
                    DrawableCompat.setTint(background, style.primaryColor())
                }

            findViewById<ImageView>(R.id.btnBack)
                .setTintedDrawable(resId = R.drawable.hs_beacon_ic_back, color = style.primaryTextColor())
            findViewById<ImageView>(R.id.btnExit)
                .setTintedDrawable(resId = R.drawable.hs_beacon_ic_exit, color = style.primaryTextColor())
        }
    }

    /**
     * Each listed event maps to one call on the motion delegate. This view holds no transition
     * logic of its own.
     */
    override fun handleEvent(event: ChatHeaderEvent) {
        when (event) {
            is ChatHeaderEvent.ShowAssignedAgent -> motionSceneDelegate.showAssignedAgent()
            is ChatHeaderEvent.UpdateChatDisplayHeight -> motionSceneDelegate.updateChatDisplayHeight(event.chatDisplayHeight())
            is ChatHeaderEvent.ShowAgentLeft -> motionSceneDelegate.showAgentLeft()
            is ChatHeaderEvent.ShowChatEnded -> motionSceneDelegate.showChatEnded()
            is ChatHeaderEvent.Collapse -> motionSceneDelegate.collapse()
            is ChatHeaderEvent.ShowAgents -> motionSceneDelegate.showAgents()
        }
    }

    override fun renderState(state: ChatHeaderState, animate: Boolean) {
        // Invalid states are dropped with a debug log, and the views keep whatever they showed
        // before.
        if (state.isValid()) {
            when (state.viewState()) {
                // AGENTS and AGENT_LEFT share one path: both update the title, subtitle and
                // avatars.
                ChatHeaderMode.AGENTS,
                ChatHeaderMode.AGENT_LEFT -> {
                    with(containerView) {
                        findViewById<TextView>(R.id.title).text = state.title()
                        findViewById<TextView>(R.id.subtitle1).text = state.subtitle()
                        // A null agent list leaves the avatars unchanged, while the title and
                        // subtitle are still replaced.
                        state.agents()?.let {
                            findViewById<AgentsView>(R.id.headerAvatars).renderAgents(it)
                        }
                    }
                }
                ChatHeaderMode.AGENT_ASSIGNED -> {
                    with(containerView) {
                        findViewById<TextView>(R.id.assignedAgentName).text = state.assignedAgentName()
                        // A null assigned agent keeps the previous avatar, even though the name
                        // above was already updated.
                        state.assignedAgent()?.let {
                            findViewById<AvatarView>(R.id.assignedAgent).renderAvatarOrInitials(
                                avatarUrl = it.avatarUrl(),
                                initials = it.initials()
                            )
                        }
                    }
                }
                // In the ENDED mode only the title changes. Subtitle, avatars and the assigned
                // agent keep their last values, and any other mode changes nothing.
                ChatHeaderMode.ENDED -> {
                    with(containerView) {
                        findViewById<TextView>(R.id.title).text =
                            state.title()
                    }
                }
                else -> {
                }
            }
        } else {
            Timber.d("ChatHeaderViewState ignored as it was invalid")
        }
    }

    /**
     * Restoring goes through the presenter, so this call is what creates it if it does not exist
     * yet.
     */
    fun restoreState(bundle: Bundle) {
        presenter.restoreState(bundle)
    }

    fun saveState(bundle: Bundle) {
        presenter.saveState(bundle)
    }

    fun onChatStarted() {
        // The public on* methods each turn one activity callback into one store action. Any state
        // change they cause comes back through renderState and handleEvent.
        store.dispatch(ChatHeaderAction.ChatStarted)
    }

    fun onAgentsJoined(agents: List<BeaconAgent>) {
        store.dispatch(ChatHeaderAction.AgentsJoined(agents))
    }

    fun onAgentsUpdated(agents: List<BeaconAgent>) {
        store.dispatch(ChatHeaderAction.AgentsUpdated(agents))
    }

    fun onAgentAssigned(assignedAgent: AssignedAgent) {
        store.dispatch(ChatHeaderAction.AgentAssigned(assignedAgent))
    }

    /**
     * Both the init block and keyboard openings call this, and each call sends KeyboardShown.
     */
    private fun dispatchDefaultEvent() {
        store.dispatch(ChatHeaderAction.KeyboardShown)
    }
}
