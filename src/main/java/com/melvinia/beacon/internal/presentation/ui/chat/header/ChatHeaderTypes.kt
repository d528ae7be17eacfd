/*
 * Types for the chat header. ChatHeaderAction and ChatHeaderEvent are sealed, so a when over
 * either must list every case, and ChatHeaderStatus names the phase a ChatHeaderState is in.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.core.presentation.agent.model.AgentList
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent

sealed class ChatHeaderAction {
    data class AgentsUpdated(val agents: List<BeaconAgent>) : ChatHeaderAction()
    data class AgentAssigned(val agent: AssignedAgent) : ChatHeaderAction()
    data class AgentLeft(val agents: List<BeaconAgent>) : ChatHeaderAction()
    object ChatEnded : ChatHeaderAction()
    object Loading : ChatHeaderAction()
}

sealed class ChatHeaderEvent {
    object AgentsEmpty : ChatHeaderEvent()
    object AgentsAvailable : ChatHeaderEvent()
    object AgentAssigned : ChatHeaderEvent()
    /**
     * Carries only whether agents remain, unlike the AgentLeft action, which carries the agent
     * list.
     */
    data class AgentLeft(val hasAgentsRemaining: Boolean) : ChatHeaderEvent()
    object ChatEnded : ChatHeaderEvent()
    object Loading : ChatHeaderEvent()
}

enum class ChatHeaderStatus {
    INITIAL,
    AGENTS,
    AGENT_ASSIGNED,
    AGENT_LEFT,
    ENDED
}

/**
 * Only the status is required; title, subtitle, agents and assigned agent all default to null.
 */
data class ChatHeaderState(
    val chatHeaderStatus: ChatHeaderStatus,
    val chatTitle: String? = null,
    val chatSubtitle: String? = null,
    val agents: AgentList? = null,
    val assignedAgent: AssignedAgent? = null
)
