package com.melvinia.beacon.core.presentation.agent.model

import com.melvinia.beacon.internal.domain.model.BeaconAgent

data class AgentList(val agents: List<BeaconAgent>)

/**
 * The header shows each agent once, and at most MAX_AGENTS of them.
 */
object AgentListFactory {
    private const val MAX_AGENTS = 3

    /**
     * distinctBy keeps the first agent for each id, in order; then at most three are kept.
     */
    fun create(agents: List<BeaconAgent>): AgentList = AgentList(agents.distinctBy { it.id }.take(MAX_AGENTS))
}
