/*
 * Maps a row of the material table, keyed by the string id; every other column may be null.
 * isCustom and createDate are read-only after construction, while the remaining fields can be
 * changed in place.
 */
package com.cyvizo.xcs.database.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "material")
data class MaterialInfo(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "isCustom")
    val isCustom: String?,
    @ColumnInfo(name = "productId")
    var productId: String?,
    @ColumnInfo(name = "materialModifyDate")
    var materialModifyDate: Long?,
    @ColumnInfo(name = "updatedAt")
    var updatedAt: Long?,
    @ColumnInfo(name = "createDate")
    val createDate: Long?,
    @ColumnInfo(name = "jsonData")
    var jsonData: String?
)
