/*
 * Turns header actions into header states and one-off events for the chat screen. reduce hands
 * each action to a handler, and most handlers copy the previous state, post it and then post an
 * event. Agent updates and assignments return early when nothing changed, so duplicates post
 * nothing, and agent-left is dropped unless an agent was assigned.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

import com.melvinia.beacon.core.presentation.agent.model.AgentListFactory
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.mvi.base.BaseViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.chat.model.AssignedAgent

class ChatHeaderReducer(
    private val stringResolver: StringResolver
) : BaseViewStateReducer<ChatHeaderAction, ChatHeaderState, ChatHeaderEvent>() {

    /**
     * A getter, so each read builds a fresh state with the INITIAL status and the constructor's
     * defaults for every other field.
     */
    override val initialState: ChatHeaderState get() {
        return ChatHeaderState(
            chatHeaderStatus = ChatHeaderStatus.INITIAL
        )
    }

    override fun reduce(action: ChatHeaderAction, previousState: ChatHeaderState) {
        when (action) {
            is ChatHeaderAction.AgentsUpdated -> handleAgentsUpdated(action.agents, previousState)
            is ChatHeaderAction.AgentAssigned -> handleAgentAssigned(action.agent, previousState)
            is ChatHeaderAction.AgentLeft -> handleAgentLeft(action.agents, previousState)
            is ChatHeaderAction.ChatEnded -> handleChatEnded(previousState)
            is ChatHeaderAction.Loading -> handleLoading()
        }
    }

    private fun handleAgentsUpdated(agents: List<BeaconAgent>, previousState: ChatHeaderState) {
        val agentList = AgentListFactory.create(agents)
        // The new list is compared by equality, so an unchanged agent set posts neither state nor
        // event.
        if (previousState.agents == agentList) return

        postState(
            previousState.copy(
                chatHeaderStatus = ChatHeaderStatus.AGENTS,
                chatTitle = stringResolver.agentsTitle(),
                chatSubtitle = stringResolver.agentsSubtitle(),
                agents = agentList
            )
        )

        // The state is posted either way, but the availability event is posted only while nobody
        // is assigned; for example, an empty list with no agent assigned posts AgentsEmpty.
        val isAgentAssigned = previousState.assignedAgent != null
        if (isAgentAssigned) return

        val event = when {
            agentList.agents.isEmpty() -> ChatHeaderEvent.AgentsEmpty
            else -> ChatHeaderEvent.AgentsAvailable
        }
        postEvent(event)
    }

    private fun handleAgentAssigned(agent: AssignedAgent, previousState: ChatHeaderState) {
        // Reassigning the same agent posts nothing.
        if (previousState.assignedAgent == agent) return

        postState(
            previousState.copy(
                chatHeaderStatus = ChatHeaderStatus.AGENT_ASSIGNED,
                assignedAgent = agent
            )
        )
        postEvent(ChatHeaderEvent.AgentAssigned)
    }

    private fun handleAgentLeft(agents: List<BeaconAgent>, previousState: ChatHeaderState) {
        val isAgentAssigned = previousState.assignedAgent != null
        // With no agent assigned, nobody can leave, so the action is ignored.
        if (!isAgentAssigned) return

        val agentList = AgentListFactory.create(agents)
        // Computed from the new list so the event tells the view whether other agents remain; the
        // state also clears the assigned agent and restores the agents title and subtitle.
        val hasAgentsRemaining = agentList.agents.isNotEmpty()
        postState(
            previousState.copy(
                chatHeaderStatus = ChatHeaderStatus.AGENT_LEFT,
                chatTitle = stringResolver.agentsTitle(),
                chatSubtitle = stringResolver.agentsSubtitle(),
                agents = agentList,
                assignedAgent = null
            )
        )
        postEvent(ChatHeaderEvent.AgentLeft(hasAgentsRemaining))
    }

    private fun handleChatEnded(previousState: ChatHeaderState) {
        // Agents and subtitle carry over from the previous state; only status and title change.
        postState(
            previousState.copy(
                chatHeaderStatus = ChatHeaderStatus.ENDED,
                chatTitle = stringResolver.endedTitle()
            )
        )
        postEvent(ChatHeaderEvent.ChatEnded)
    }

    /**
     * Posts an event only, leaving the state unchanged.
     */
    private fun handleLoading() {
        postEvent(ChatHeaderEvent.Loading)
    }
}
