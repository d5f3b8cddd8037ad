package com.cyvizo.xcs.rpc

import java.io.File

// Orders files newest first by last modification time
object ListFilePathComparator : Comparator<File> {

    override fun compare(f1: File, f2: File): Int {
        // The sign is returned because narrowing the Long difference to Int could overflow.
        val diff = f2.lastModified() - f1.lastModified()
        return when {
            diff > 0 -> 1
            diff == 0L -> 0
            else -> -1
        }
    }
}
