/*
 * Maps a row of the project table keyed by fileId. The two Date fields are stored through
 * Converters as epoch milliseconds, and extId is nullable because version 2 added it to existing
 * rows.
 */
package com.cyvizo.xcs.database.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "project")
data class ProjectInfo(
    @PrimaryKey
    @ColumnInfo(name = "fileId")
    val fileId: Long,
    @ColumnInfo(name = "fileName")
    var fileName: String,
    @ColumnInfo(name = "updateDate")
    var updateDate: Date,
    @ColumnInfo(name = "createDate")
    val createDate: Date,
    @ColumnInfo(name = "sourceType")
    val sourceType: Int,
    @ColumnInfo(name = "extId")
    var extId: String?,
)
