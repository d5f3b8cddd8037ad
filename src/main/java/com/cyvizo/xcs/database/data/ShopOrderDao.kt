/*
 * Room queries on shop_order. Each query and update filters by store_id. Listings come in pages,
 * newest first, and each update changes one field and also sets update_time. ShopOrderRepository
 * passes each call straight through.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.cyvizo.xcs.database.dao.ShopOrderInfo

/**
 * Shop 表操作
 */
@Dao
interface ShopOrderDao {
    /**
     * SQLite reads LIMIT a, b with a as the row offset, so page counts rows to skip: page 20 with
     * pageSize 10 returns the 21st to 30th newest orders.
     */
    @Query("select * from shop_order where store_id = :storeId and order_id <> '' order by create_time desc limit :page, :pageSize ")
    fun queryOrderByPage(storeId: String, page: Int,pageSize: Int): List<ShopOrderInfo>

    @Query("select * from shop_order where store_id = :storeId and order_id <> '' and order_status=:orderStatus order by create_time desc limit :page, :pageSize ")
    fun queryOrderByStatus(storeId: String, orderStatus: Int,page: Int,pageSize: Int): List<ShopOrderInfo>

    @Insert
    fun insert(shopOrderInfo: ShopOrderInfo): Long

    /**
     * The subquery picks a single id for the store and order. If no row matches, it yields NULL,
     * nothing changes and 0 is returned.
     */
    @Query("update shop_order set order_id = :newOrderId,update_time = :updateTime where id = (select id from shop_order where store_id = :storeId and order_id = :orderId)")
    fun updateOrderId(storeId: String, orderId: String, newOrderId: String, updateTime: Long): Int

    @Query("update shop_order set order_status = :orderStatus,update_time = :updateTime where id = (select id from shop_order where store_id = :storeId and order_id = :orderId)")
    fun updateOrderStatus(storeId: String, orderId: String, orderStatus: Int, updateTime: Long): Int

    /**
     * Room stores the entity's Boolean isUploaded as 0 or 1, so pass 1 for uploaded and 0
     * otherwise.
     */
    @Query("update shop_order set is_uploaded = :isUploaded,update_time = :updateTime where id = (select id from shop_order where store_id = :storeId and order_id = :orderId)")
    fun updateOrderUploadStatus(storeId: String, orderId: String,isUploaded: Int,updateTime: Long): Int

    @Query("select * from shop_order where store_id = :storeId and order_id = :orderId")
    fun queryOrderInfo(storeId: String,orderId: String): ShopOrderInfo

    /**
     * The least recently updated orders come first.
     */
    @Query("select * from shop_order where store_id = :storeId and is_uploaded = :isUploaded and order_id <> '' order by update_time asc")
    fun queryOrderByUploadStatus(storeId: String,isUploaded: Int): List<ShopOrderInfo>
}
