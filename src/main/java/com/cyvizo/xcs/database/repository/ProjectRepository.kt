/*
 * Wraps ProjectDao: lists projects by most recent updateDate and forwards inserts, lookups,
 * updates and deletes.
 */
package com.cyvizo.xcs.database.repository

import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.data.ProjectDao

class ProjectRepository(private val projectDao: ProjectDao) {

    fun getAll(): List<ProjectInfo> = projectDao.getAll()

    /**
     * Returns null without touching the table when project is null.
     */
    fun insert(project: ProjectInfo?) = project?.let { projectDao.insert(it) }

    /**
     * Null when no project has this fileId.
     */
    fun getById(fileId: String): ProjectInfo? = projectDao.getById(fileId)

    fun updateProject(project: ProjectInfo) = projectDao.updateProject(project)

    fun delete(project: ProjectInfo) = projectDao.delete(project)

}
