package com.cyvizo.xlink.devicediscovery

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shares one cached thread pool on which TcpClient and UdpClient run their blocking socket work.
 */
object DeviceDiscoveryHelper {
    val threadPool: ExecutorService = Executors.newCachedThreadPool()
}
