package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.Value

/**
 * The variables a closure or protocol holds, by name.
 */
interface Frame {
    fun view(): Map<String, Value>
}

class VariableFrame(private val values: Map<String, Value>) : Frame {
    override fun view() = values
}

class ImmutableFrame(private val values: Map<String, Value>) : Frame {
    override fun view() = values
}
