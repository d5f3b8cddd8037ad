package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.SensorEventInfo

@Dao
interface SensorEventDao {

    /**
     * Oldest events first, in insertion (rowid) order; the table has no time column.
     */
    @Query("SELECT * FROM sensor_event order by rowid asc")
    fun getAll(): List<SensorEventInfo>

    @Insert
    fun insert(sensorEventInfo: SensorEventInfo): Long

    @Update
    fun updateProject(sensorEventInfo: SensorEventInfo): Int

    /**
     * Clears every row in the table.
     */
    @Query("delete from sensor_event")
    fun deleteAll()
}
