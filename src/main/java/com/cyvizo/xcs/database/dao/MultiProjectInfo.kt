/*
 * Maps a row of the multi_project table, keyed by tempFileId rather than fileId, so several rows
 * may share one fileId. Both dates go through Converters as millisecond integers, and extraInfo is
 * the only nullable column.
 */
package com.cyvizo.xcs.database.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "multi_project")
data class MultiProjectInfo(
    @PrimaryKey
    @ColumnInfo(name = "tempFileId")
    val tempFileId: Long,
    @ColumnInfo(name = "fileId")
    var fileId: Long,
    @ColumnInfo(name = "fileName")
    var fileName: String,
    @ColumnInfo(name = "extId")
    var extId: String,
    @ColumnInfo(name = "extInstanceId")
    var extInstanceId: String,
    @ColumnInfo(name = "updateDate")
    var updateDate: Date,
    @ColumnInfo(name = "createDate")
    var createDate: Date,
    @ColumnInfo(name = "extraInfo")
    var extraInfo: String?,
)
