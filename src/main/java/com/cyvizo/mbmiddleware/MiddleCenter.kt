/*
 * Routes requests to services registered by name and returns their replies through one delegate.
 * Each request runs in a GlobalScope coroutine on the IO dispatcher and is kept in a shared
 * in-flight list until a Response with an equal header comes back. Any exception during
 * processing, including a missing service, reaches the coroutine exception handler. The handler
 * turns it into an error Response carrying the request's header. Services must be registered
 * before requests arrive, or lookups fail with NoMatchServiceException.
 */
package com.cyvizo.mbmiddleware

import android.app.Activity
import android.util.Log

import com.google.gson.Gson

import java.lang.reflect.Method

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MiddleCenter(private val delegate: MBResponseDelegate) {
    private val tag = MiddleCenter::class.java.simpleName

    /**
     * Keyed by service type name; registering a second type with the same name replaces the
     * earlier service.
     */
    private var serviceCache = mutableMapOf<String, MBService>()
    /**
     * A request is added just before service.process is called, so a response sent during that
     * call removes it.
     */
    private var requestCache = mutableListOf<Request>()

    fun register(services: List<MBServiceType>) {
        services.forEach {
            serviceCache[it.name] = it.getService(delegate)
        }
    }

    fun receive(activity: Activity, data: String) {
        // Parsing happens on the caller's thread before launch, so malformed JSON throws to the
        // caller instead of producing an error Response.
        val request = Gson().fromJson(data, Request::class.java)
        Log.d(tag, "----收到消息:$data")
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            exception.message?.let {
                Log.e(tag, "----$it")
            }
            val response = Response(
                header = request.header,
                error = Exception(exception)
            )
            response(response)
        }
        // withContext runs process on an IO thread; exceptions it throws surface in the launched
        // coroutine and reach exceptionHandler.
        GlobalScope.launch(exceptionHandler) {
            withContext(Dispatchers.IO) {
                process(activity, request)
            }
        }
    }

    /**
     * Same flow as the JSON overload but skips parsing, so every failure becomes an error
     * Response.
     */
    fun receive(activity: Activity, request: Request) {
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            exception.message?.let {
                Log.e(tag, "----$it")
            }
            val response = Response(
                header = request.header,
                error = Exception(exception)
            )
            response(response)
        }
        GlobalScope.launch(exceptionHandler) {
            withContext(Dispatchers.IO) {
                process(activity, request)
            }
        }
    }


    private fun response(response: Response) {
        Log.d(tag, "----回复消息:${Gson().toJson(response)}")
        delegate.response(response.toWebResponse())
        // Headers compare by data-class equality over all four fields, so one reply removes every
        // pending request with an identical header.
        synchronized(requestCache) {
            requestCache.removeIf { it.header == response.header }
        }
    }

    /**
     * Validation and lookup failures throw before the request is recorded, so error replies find
     * nothing to remove.
     */
    private fun process(activity: Activity, request: Request) {
        request.validate()
        val service = getService(request.service)

        // 未找到服务
        if (service == null) {
            throw NoMatchServiceException(request.service, request.method)
        }

        // 处理
        synchronized(requestCache) {
            requestCache.add(request)
        }
        service.process(activity, request) {
            response(it)
        }
    }

    /**
     * Keys are unique, so the filter yields at most one entry; null means the name was never
     * registered.
     */
    private fun getService(serviceName: String): MBService? {
        val map = serviceCache.filter {
            it.key == serviceName
        }
        return map.values.firstOrNull()
    }

    /**
     * Only services that are instances of clazz are visited; getDeclaredMethod throws
     * NoSuchMethodException unless clazz itself declares the method with these parameter types.
     */
    fun onCallback(
        clazz: Class<*>,
        methodName: String,
        invoker: (Method, MBService) -> Unit,
        vararg parameterTypes: Class<*>
    ) {
        serviceCache.forEach {
            val service = it.value
            if (clazz.isInstance(service)) {
                val method = clazz.getDeclaredMethod(methodName, *parameterTypes).apply {
                    isAccessible = true
                }
                invoker.invoke(method, service)
            }
        }
    }
}
