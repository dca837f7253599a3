/*
 * A Builder starts at BottomCenter with no colour, and eq compares pname, position and colour
 * together, as data-class equality does.
 */
package com.ads

/**
 * Where a banner placement (pname) shows, and its background colour.
 */
data class AdLayoutSpec(val pname: String, val position: Position, val color: Int?) {
    enum class Position { TopCenter, BottomCenter }

    fun eq(other: AdLayoutSpec): Boolean = this == other

    class Builder(private val pname: String) {
        private var position = Position.BottomCenter
        private var color: Int? = null

        /**
         * Each setter returns the builder, so calls chain.
         */
        fun setPosition(position: Position) = apply { this.position = position }
        fun setColor(color: Int?) = apply { this.color = color }
        fun build() = AdLayoutSpec(pname, position, color)
    }
}
