/*
 * Scans the /24 subnet of an IPv4 address for reachable hosts using 24 threads that share one
 * queue. findDevice fills the queue with hosts .1 through .255, clears the stop flag and starts
 * the workers. Each worker pings until the queue empties or stopDiscovery sets the flag, and
 * reports hits through callback on that worker thread. The last worker to exit calls finish.
 */
package com.cyvizo.xcs.util

import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

object FindDeviceMultiThreadUtil {
    @Volatile
    private var isStop = false
    private const val THREAD_COUNT = 24

    /** System property naming the address whose /24 findDevice sweeps instead of the device's own. */
    const val BASE_IP_PROPERTY = "com.cyvizo.findDevice.ip"
    /**
     * The capacity equals the 255 addresses queued, and the queue is cleared before filling, so
     * put does not block.
     */
    private val queueList = LinkedBlockingQueue<String>(255)

    @Throws(InterruptedException::class)
    fun findDevice(ip: String, timeOut: Int, callback: (String) -> Unit,
                   finish: () -> Unit) {
        queueList.clear()
        val ipFragment = ip.substring(0, ip.lastIndexOf("."))
        for (i in 1..255) {
            val ip = "$ipFragment.$i"
            queueList.put(ip)
        }
        isStop = false
        val finishCount = AtomicInteger(0)
        val time = System.currentTimeMillis()
        for (index in 1..THREAD_COUNT) {
            Thread {
                while (!queueList.isEmpty() && !isStop) {
                    // another thread may have taken the last address meanwhile
                    val ip = queueList.poll() ?: break
                    val isReach = ping(ip, timeOut)
                    if (isReach) {
                        callback(ip)
                    }
                }
                // Every worker increments the counter even after a stop, so finish runs exactly
                // once.
                if (finishCount.incrementAndGet() == THREAD_COUNT) {
                    finish()
                    println("查找结束时间 " + (System.currentTimeMillis() - time))
                }
            }.start()
        }
    }

    /**
     * 停止查找设备
     */
    fun stopDiscovery() {
        isStop = true
    }

    /**
     * ping网络地址
     */
    private fun ping(ipAddress: String, timeOut: Int): Boolean {
        val start = System.currentTimeMillis()
        // The timeout is in milliseconds, so an empty subnet takes about ceil(255/24) = 11 rounds
        // of timeOut.
        val isReach = InetAddress.getByName(ipAddress).isReachable(timeOut)
        println("ping time $ipAddress  = $isReach " + (System.currentTimeMillis() - start))
        return isReach
    }

}
