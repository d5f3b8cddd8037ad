package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.ProjectInfo

@Dao
interface ProjectDao {

    /**
     * Most recently updated projects come first.
     */
    @Query("SELECT * FROM project order by update_time desc")
    fun getAll(): List<ProjectInfo>

    /**
     * With limit 1, only one row returns if several share a file_id; null when none match.
     */
    @Query("SELECT * FROM project WHERE file_id = :fileId limit 1")
    fun getById(fileId: String): ProjectInfo?

    @Query("select * from project where id in (:fileIds)")
    fun loadAllByIds(fileIds: IntArray): List<ProjectInfo>

    @Insert
    fun insert(project: ProjectInfo): Long

    @Update
    fun updateProject(project: ProjectInfo): Int

    @Delete
    fun delete(project: ProjectInfo): Int

}
