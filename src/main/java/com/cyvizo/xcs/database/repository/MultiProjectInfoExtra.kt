/*
 * Holds an optional power string that is empty by default.
 */
package com.cyvizo.xcs.database.repository

data class MultiProjectInfoExtra(
    var power: String? = ""
)
