/*
 * Thin wrapper over MaterialDao. Each method forwards its arguments to the DAO method with the
 * same name and returns its result, except count, which calls getCount. The repository holds no
 * state of its own besides the DAO.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.MaterialInfo
import com.cyvizo.xcs.database.data.MaterialDao

class MaterialRepository(private val materialDao: MaterialDao) {

    fun getAll(): List<MaterialInfo> = materialDao.getAll()

    fun insert(tmp: MaterialInfo) = materialDao.insert(tmp)

    fun count() = materialDao.getCount()

    fun insertAll(materialInfos: List<MaterialInfo>) = materialDao.insertAll(materialInfos)

    /**
     * Matches by primary key and returns the number of rows changed.
     */
    fun update(materialInfo: MaterialInfo) = materialDao.update(materialInfo)
    fun update(id: String, isCustom: String, productId: String, updatedAt: Long, jsonData: String) = materialDao.update(id, isCustom, productId, updatedAt, jsonData)

    fun deleteAll() = materialDao.deleteAll()

    fun deleteById(id: Long) = materialDao.deleteById(id)

    fun deleteByCustom(isCustom: String) = materialDao.deleteByCustom(isCustom)

    /**
     * Pass one device code, which is looked up inside each row's comma-joined productId list.
     */
    fun selectByProductId(productId: String,isCustom:String): List<MaterialInfo> = materialDao.selectByProductId(productId,isCustom)

    fun selectById(id: Long) = materialDao.selectById(id)

    /**
     * Only id is read from the table; other fields are not filled from stored values.
     */
    fun selectAllId(): List<MaterialInfo> = materialDao.selectAllId()

    /**
     * Only id and updatedAt are read from the table for each row.
     */
    fun selectIdAndUpdateAt(isCustom: String): List<MaterialInfo> = materialDao.selectIdAndUpdateAt(isCustom)

    /**
     * Only materialModifyDate changes, so the getAll ordering, which uses updatedAt, is not
     * affected.
     */
    fun updateModifyDate(id: Long, time: Long) = materialDao.updateModifyDate(id, time)

}
