// Stand-in for React Native: an array handed to JS, backed by a list.
package com.facebook.react.bridge

class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushString(value: String?) {
        values.add(value)
    }

    fun toArrayList(): ArrayList<Any?> = ArrayList(values)

    override fun toString(): String = values.toString()
}
