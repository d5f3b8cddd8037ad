/*
 * Forwards shop order reads and writes to ShopOrderDao without changing the arguments or the
 * results.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.ShopOrderInfo
import com.cyvizo.xcs.database.data.ShopOrderDao

/**
 * 管理 shop 表的操作
 */
class ShopOrderRepository(private val shopOrderDao: ShopOrderDao) {

    /**
     * page is used as a row offset, not a page index. With 1-based pages, page 3 of 10-row pages
     * needs page = 20.
     */
    fun getOrderByPage(storeId: String, page: Int, pageSize: Int): List<ShopOrderInfo> {
        return shopOrderDao.queryOrderByPage(storeId, page, pageSize)
    }

    fun getOrderByStatus(storeId: String, orderStatus: Int, page: Int, pageSize: Int): List<ShopOrderInfo> {
        return shopOrderDao.queryOrderByStatus(storeId,orderStatus,page, pageSize)
    }

    fun insertOrder(shopOrderInfo: ShopOrderInfo): Long {
        return shopOrderDao.insert(shopOrderInfo)
    }

    /**
     * Returns 1 when a row exists for the store and order, and 0 otherwise.
     */
    fun updateOrderId(storeId: String, orderId: String, newOrderId: String, updateTime: Long): Int {
        return shopOrderDao.updateOrderId(storeId,orderId,newOrderId,updateTime)
    }

    fun updateOrderStatus(storeId: String, orderId: String, orderStatus: Int, updateTime: Long): Int {
        return shopOrderDao.updateOrderStatus(storeId,orderId,orderStatus,updateTime)
    }

    /**
     * isUploaded is 1 for uploaded and 0 otherwise, matching how the Boolean column is stored.
     */
    fun updateOrderUploadStatus(storeId: String, orderId: String,isUploaded: Int,updateTime: Long): Int {
        return shopOrderDao.updateOrderUploadStatus(storeId,orderId,isUploaded,updateTime)
    }

    /**
     * Orders with the oldest update come first, and rows with an empty order_id are left out.
     */
    fun queryOrderByUploadStatus(storeId: String,isUploaded: Int): List<ShopOrderInfo> = shopOrderDao.queryOrderByUploadStatus(storeId,isUploaded)

    fun queryOrderInfo(storeId: String, orderId: String): ShopOrderInfo? = shopOrderDao.queryOrderInfo(storeId,orderId)

}
