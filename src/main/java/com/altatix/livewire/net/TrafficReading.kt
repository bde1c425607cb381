package com.altatix.livewire.net

/** One sample of the traffic between local processes: who is on the board, who talks to whom, and the open connections. */
data class TrafficReading(
    val peers: List<Peer>,
    val wires: List<Wire>,
    val flows: List<Flow>,
)

/**
 * A local process on the board. Deployables (processes that listen) have the id `port-<lowest port>`,
 * so a restarted server keeps its name and role; their clients have `pid-<pid>`.
 */
data class Peer(
    val id: String,
    val pid: Int,
    val name: String,
    val command: String,
    val role: String,
    val ports: List<Int>,
)

/** The traffic from one peer to another: [open] connections now, [calls] connections seen since the board was cleared. */
data class Wire(
    val id: String,
    val from: String,
    val to: String,
    val port: Int,
    val open: Int,
    val calls: Long,
)

/** One established TCP connection from a client peer to a listening one, seen first at [since] (epoch ms). */
data class Flow(
    val id: String,
    val from: String,
    val to: String,
    val port: Int,
    val since: Long,
)
