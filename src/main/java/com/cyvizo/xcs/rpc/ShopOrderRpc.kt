/*
 * Serves shop-order RPC calls by turning each request method name into one call on a
 * ShopOrderRepository built over the app database, then replying through the IRpcSend it was
 * given. Parameters arrive as a positional JSON array parsed with the shared Gson instance, so
 * each branch depends on the caller's argument order. Write branches reply with a Boolean that is
 * true only when the repository returns a positive number. Read branches rebuild each stored row
 * as a JSONObject, nest the stored order JSON inside it, and turn the whole thing into plain maps
 * and lists with toMap and toList before sending.
 */
package com.cyvizo.xcs.rpc

import android.app.Activity
import android.util.Log
import com.google.gson.JsonArray
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.ShopOrderInfo
import com.cyvizo.xcs.database.repository.ShopOrderRepository
import com.cyvizo.xlink.core.IRpc
import com.cyvizo.xlink.core.IRpcSend
import com.cyvizo.xlink.core.InstructionParse
import com.cyvizo.xlink.core.RpcRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity is used only to reach the application context for the database. The repository is
 * built once in init, so every request handled by one instance shares it.
 */
class ShopOrderRpc(private val act: Activity, private val rpcSend: IRpcSend) : IRpc {

    private val shopOrderRepository: ShopOrderRepository

    init {
        val db = AppDatabase.getDatabase(act.applicationContext)
        shopOrderRepository = ShopOrderRepository(db.shopOrderDao())
    }

    /**
     * Copies a JSONObject into a mutable map, recursing through toMap and toList so that nested
     * objects become Maps and nested arrays become Lists. Scalar values, including
     * JSONObject.NULL, are stored as they are, and an empty object gives an empty map. Example:
     * {"a":{"b":[1]}} becomes mapOf("a" to mapOf("b" to listOf(1))).
     */
    private fun toMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            map[key] = when (value) {
                is JSONObject -> toMap(value)  // 递归解析子对象
                is JSONArray -> toList(value)  // 解析 JSONArray
                else -> value
            }
        }
        return map
    }

    /**
     * Does the same conversion for a JSONArray and keeps element order by walking the indexes from
     * 0 to length() minus 1. An empty array gives an empty list.
     */
    private fun toList(array: JSONArray): List<Any> {
        val list = mutableListOf<Any>()
        for (i in 0 until array.length()) {
            val value = array.get(i)
            list.add(
                when (value) {
                    is JSONObject -> toMap(value)
                    is JSONArray -> toList(value)
                    else -> value
                }
            )
        }
        return list
    }

    override fun handle(rpcRequest: RpcRequest) {
        when (rpcRequest.method) {
            "insertOrder" -> {
                // The params must be [storeId, orderId, orderDataJson], with the order data sent
                // as a JSON string. A shorter array or a wrong element type throws from the Gson
                // accessors before anything is written.
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderDataJson = array[2].asString

                // Both timestamps get the same value, so a new row starts with createTime equal to
                // updateTime. The row is saved with id 0, status 0 and the not-uploaded flag.
                val time = System.currentTimeMillis()
                val orderInfo = ShopOrderInfo(
                    id = 0,
                    storeId = storeId,
                    orderId = orderId,
                    orderStatus = 0,
                    isUploaded = false,
                    orderJsonData = orderDataJson,
                    createTime = time,
                    updateTime = time
                )

                val ret = shopOrderRepository.insertOrder(orderInfo)
                // A result of 0 or less maps to false, so a returned 5 answers true and 0 or -1
                // answers false.
                rpcSend.sendResponse(rpcRequest, if (ret <= 0) false else true)
            }

            "updateOrderId" -> {
                // The params are [storeId, oldOrderId, newOrderId]. The repository gets the
                // current time as the new updateTime.
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val oldOrderId = array[1].asString
                val newOrderId = array[2].asString

                val currentTime = System.currentTimeMillis()
                val ret =
                    shopOrderRepository.updateOrderId(storeId, oldOrderId, newOrderId, currentTime)
                rpcSend.sendResponse(rpcRequest, if (ret <= 0) false else true)
            }

            "updateOrderStatus" -> {
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderStatus = array[2].asInt

                val currentTime = System.currentTimeMillis()
                val ret = shopOrderRepository.updateOrderStatus(
                    storeId, orderId, orderStatus, currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (ret <= 0) false else true)
            }

            "updateOrderUploadStatus" -> {
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val orderId = array[1].asString
                // The Boolean is passed to the repository as an Int, so true is sent as 1 and
                // false as 0.
                val isUploaded = array[2].asBoolean

                val currentTime = System.currentTimeMillis()
                val ret = shopOrderRepository.updateOrderUploadStatus(
                    storeId, orderId, if (isUploaded) 1 else 0, currentTime
                )
                rpcSend.sendResponse(rpcRequest, if (ret <= 0) false else true)
            }

            "getOrdersByUploadStatus" -> {
                // The params are [storeId, isUploaded]. The flag is turned into 1 or 0 in the same
                // way as in updateOrderUploadStatus.
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val isUploaded = array[1].asBoolean
                val orders = shopOrderRepository.queryOrderByUploadStatus(
                    storeId, if (isUploaded) 1 else 0
                )
                val finalResult = orders.map {
                    // JSONObject(...) throws JSONException when the stored text is not a JSON
                    // object, and that exception ends the whole request.
                    val orderJsonObject = JSONObject(it.orderJsonData)
                    val jsonObject = JSONObject()
                    jsonObject.put("storeId", it.storeId)
                    jsonObject.put("orderId", it.orderId)
                    jsonObject.put("orderStatus", it.orderStatus)
                    jsonObject.put("isUploaded", it.isUploaded)
                    jsonObject.put("createTime", it.createTime)
                    jsonObject.put("updateTime", it.updateTime)
                    jsonObject.put("orderData", orderJsonObject)
                    // After conversion the reply holds plain Kotlin collections, with orderData as
                    // a nested map rather than a string.
                    toMap(jsonObject)
                }

                rpcSend.sendResponse(
                    rpcRequest, finalResult
                )
            }

            "getOrdersByStatus" -> {
                // The params are [storeId, orderStatus, page, pageSize]. page and pageSize go to
                // the repository unchanged, so their base and limits follow its rules.
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val orderStatus = array[1].asInt
                val page = array[2].asInt
                val pageSize = array[3].asInt
                val orders = shopOrderRepository.getOrderByStatus(storeId, orderStatus, page, pageSize)
                val finalResult = orders.map {
                    val orderJsonObject = JSONObject(it.orderJsonData)
                    val jsonObject = JSONObject()
                    jsonObject.put("storeId", it.storeId/* 门店ID */)
                    jsonObject.put("orderId", it.orderId/* 订单ID */)
                    jsonObject.put("orderStatus", it.orderStatus/* 订单状态 */)
                    jsonObject.put("isUploaded", it.isUploaded/* 是否已经上传 */)
                    jsonObject.put("createTime", it.createTime/* 创建时间 */)
                    jsonObject.put("updateTime", it.updateTime/* 更新时间 */)
                    jsonObject.put("orderData", orderJsonObject)
                    toMap(jsonObject)
                }

                rpcSend.sendResponse(rpcRequest, finalResult)
            }

            "getOrdersByPage" -> {
                // The params are [storeId, page, pageSize]. Each row is converted in the same way
                // as in getOrdersByStatus.
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val page = array[1].asInt
                val pageSize = array[2].asInt
                val orders = shopOrderRepository.getOrderByPage(storeId, page, pageSize)
                val finalResult = orders.map {
                    val orderJsonObject = JSONObject(it.orderJsonData)
                    val jsonObject = JSONObject()
                    jsonObject.put("storeId", it.storeId/* 门店ID */)
                    jsonObject.put("orderId", it.orderId/* 订单ID */)
                    jsonObject.put("orderStatus", it.orderStatus/* 订单状态 */)
                    jsonObject.put("isUploaded", it.isUploaded/* 是否已经上传 */)
                    jsonObject.put("createTime", it.createTime/* 创建时间 */)
                    jsonObject.put("updateTime", it.updateTime/* 更新时间 */)
                    jsonObject.put("orderData", orderJsonObject)
                    toMap(jsonObject)
                }
                rpcSend.sendResponse(rpcRequest, finalResult)
            }

            "getOrderInfo" -> {
                val array = InstructionParse.gson.fromJson(rpcRequest.params, JsonArray::class.java)
                val storeId = array[0].asString
                val orderId = array[1].asString
                val orderInfo = shopOrderRepository.queryOrderInfo(storeId, orderId)
                // When no order matches, the reply is null rather than an error.
                val finalResult = if (orderInfo == null) {
                    null
                } else {
                    val orderJsonObject = JSONObject(orderInfo.orderJsonData)
                    val jsonObject = JSONObject()
                    jsonObject.put("storeId", orderInfo.storeId)
                    jsonObject.put("orderId", orderInfo.orderId)
                    jsonObject.put("orderStatus", orderInfo.orderStatus)
                    jsonObject.put("isUploaded", orderInfo.isUploaded)
                    jsonObject.put("createTime", orderInfo.createTime)
                    jsonObject.put("updateTime", orderInfo.updateTime)
                    jsonObject.put("orderData", orderJsonObject)
                    toMap(jsonObject)
                }

                rpcSend.sendResponse(rpcRequest, finalResult)
            }
        }
        // This runs after any branch that finishes, including for method names that match no
        // branch. Those requests get no response. If a branch throws, this line is skipped.
        Log.i("ShopOrderRpc", "handle:${rpcRequest.method}")
    }

}
