/*
 * Holds the settings of one custom on-screen control: an id, a text value, an int array comm,
 * shape and icon indices, an x/y position and a scale. equals, hashCode and toString are written
 * out so that comm is compared, hashed and printed by its contents rather than by array reference.
 */
package com.t788.firstheadandroid.thermaltake

data class CustomUiParam(
        var id: Long,
        var value: String,
        val comm: IntArray,
        val shape: Int,
        val icon: Int,
        var x: Int,
        var y: Int,
        var scale: Float
) {
    /**
     * id, value, x, y and scale are var and all feed equals and hashCode, so changing them while
     * the object sits in a hash-based set or map loses track of it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CustomUiParam

        if (id != other.id) return false
        if (value != other.value) return false
        if (!comm.contentEquals(other.comm)) return false
        if (shape != other.shape) return false
        if (icon != other.icon) return false
        if (x != other.x) return false
        if (y != other.y) return false
        if (scale != other.scale) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + comm.contentHashCode()
        result = 31 * result + shape
        result = 31 * result + icon
        result = 31 * result + x
        result = 31 * result + y
        result = 31 * result + scale.hashCode()
        return result
    }

    override fun toString(): String =
            "CustomUiParam(id=$id, value=$value, comm=${comm.contentToString()}, shape=$shape, icon=$icon, x=$x, y=$y, scale=$scale)"
}
