/*
 * Holds one shared executor that runs submitted tasks one at a time, in order.
 */
package com.cyvizo.xcs

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtil {
    val thread: ExecutorService = Executors.newSingleThreadExecutor()
}
