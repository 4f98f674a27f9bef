/*
 * Pairs an episode number with one of four episode states.
 */
package com.alrelia.tv.core.display

/**
 * 季详情集数格的一个单元：n 为集号，state 为该集的状态。
 */
data class GridCell(val n: Int, val state: State) {
    enum class State { Have, Missing, Unaired, Absent }
}
