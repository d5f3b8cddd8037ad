/*
 * Room entity for the tmp table, where each row stores a file id, a file name and an integer
 * existence flag.
 */
package com.cyvizo.xcs.database.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tmp")
data class TmpInfo(
    @PrimaryKey(autoGenerate = true)
    val id: Int,
    @ColumnInfo(name = "file_id") var fileId: String,
    @ColumnInfo(name = "file_name") var fileName: String,
    @ColumnInfo(name = "is_exist") var isExist: Int,
)
