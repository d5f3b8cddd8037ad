/*
 * Maps a sensor_event row: a string id as primary key, an event name and its data text, none of
 * them null.
 */
package com.cyvizo.xcs.database.dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sensor_event")
data class SensorEventInfo(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "eventName")
    var eventName: String,
    @ColumnInfo(name = "jsonData")
    var jsonData: String,
)
