/*
 * Converts Date fields to epoch-millisecond Long values for Room and back, passing null through
 * unchanged.
 */
package com.cyvizo.xcs.database

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time?.toLong()
    }
}
