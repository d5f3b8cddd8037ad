/*
 * Wraps SensorEventDao so callers can append sensor events, read them back in insertion order,
 * update one by key or clear them all.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.data.SensorEventDao

class SensorEventRepository(private val sensorEventDao: SensorEventDao) {

    /**
     * Oldest first, in insertion order.
     */
    fun getAll(): List<SensorEventInfo> = sensorEventDao.getAll()

    fun insert(sensorEventInfo: SensorEventInfo) = sensorEventDao.insert(sensorEventInfo)

    /**
     * Calls the DAO's updateProject and returns the number of rows changed.
     */
    fun update(sensorEventInfo: SensorEventInfo) = sensorEventDao.updateProject(sensorEventInfo)

    fun deleteAll() = sensorEventDao.deleteAll()

}
