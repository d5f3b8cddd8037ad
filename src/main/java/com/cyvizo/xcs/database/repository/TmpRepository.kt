/*
 * Forwards tmp table reads, inserts, updates and clearing to TmpDao and returns its results.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.data.TmpDao

class TmpRepository(private val tmpDao: TmpDao) {

    fun getAll(): List<TmpInfo> = tmpDao.getAll()

    fun insert(tmp: TmpInfo) = tmpDao.insert(tmp)

    fun update(tmp: TmpInfo) = tmpDao.updateProject(tmp)

    fun deleteAll() = tmpDao.deleteAll()

}
