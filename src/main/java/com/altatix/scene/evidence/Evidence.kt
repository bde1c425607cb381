package com.altatix.scene.evidence

import com.altatix.client.response.FlowEdge

/** A link drawn in a scene, between two parts of the code: a file, a folder, or a function's id or name. */
data class EvidenceLink(val from: String, val to: String)

data class EvidenceRequest(val links: List<EvidenceLink> = emptyList())

/** The index's calls that back a link; [found] is false when the code shows none. */
data class LinkEvidence(val from: String, val to: String, val found: Boolean, val calls: List<FlowEdge>)
