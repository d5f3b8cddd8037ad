/*
 * Wraps MultiProjectDao for the multi_project table. Listings come with the newest createDate
 * first, and inserts, lookups, updates and deletes are passed through.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.MultiProjectInfo
import com.cyvizo.xcs.database.data.MultiProjectDao

class MultiProjectRepository(private val multiProjectDao: MultiProjectDao) {

    fun getAll(): List<MultiProjectInfo> = multiProjectDao.getAll()

    /**
     * A null project is skipped, and the call then returns null instead of a rowid.
     */
    fun insert(project: MultiProjectInfo?) = project?.let { multiProjectDao.insert(it) }

    /**
     * fileId is matched against tempFileId.
     */
    fun getById(fileId: String): MultiProjectInfo? = multiProjectDao.getByTempFileId(fileId)

    fun delete(project: MultiProjectInfo) = multiProjectDao.delete(project)

    /**
     * The value is matched against the tempFileId primary key.
     */
    fun deleteById(tempFileId: Long) = multiProjectDao.deleteById(tempFileId)

    /**
     * The deleted-row count from the DAO is discarded.
     */
    fun deleteAll() {
        multiProjectDao.deleteAll()
    }

    fun update(project: MultiProjectInfo) = multiProjectDao.update(project)

}
