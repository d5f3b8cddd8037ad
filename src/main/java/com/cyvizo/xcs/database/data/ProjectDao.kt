package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.ProjectInfo

@Dao
interface ProjectDao {

    /**
     * Most recently updated projects come first.
     */
    @Query("SELECT * FROM project order by updateDate desc")
    fun getAll(): List<ProjectInfo>

    /**
     * fileId is the key, so at most one row matches; null when none does.
     */
    @Query("SELECT * FROM project WHERE fileId = :fileId limit 1")
    fun getById(fileId: String): ProjectInfo?

    @Query("select * from project where fileId in (:fileIds)")
    fun loadAllByIds(fileIds: IntArray): List<ProjectInfo>

    /**
     * A row with the same key is replaced: saving an opened project inserts its row again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: ProjectInfo): Long

    @Update
    fun updateProject(project: ProjectInfo): Int

    @Delete
    fun delete(project: ProjectInfo): Int

}
