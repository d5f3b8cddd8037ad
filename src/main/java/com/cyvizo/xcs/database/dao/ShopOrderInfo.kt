package com.cyvizo.xcs.database.dao

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 店铺订单表
 */
@Keep
@Entity(tableName = "shop_order")
data class ShopOrderInfo(
    @PrimaryKey(autoGenerate = true)
    val id: Long,   //下单的唯一标识
    @ColumnInfo(name = "store_id") val storeId: String, //店铺id
    @ColumnInfo(name = "order_id") val orderId: String, //订单id
    @ColumnInfo(name = "order_status") val orderStatus: Int, //订单处理状态
    @ColumnInfo(name = "is_uploaded") val isUploaded: Boolean,    //是否上传成功
    val orderJsonData: String,    //订单的数据
    @ColumnInfo(name = "create_time") val createTime: Long, //创建时间
    @ColumnInfo(name = "update_time") val updateTime: Long
)
