package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.MultiProjectInfo

@Dao
interface MultiProjectDao {
    /**
     * Newest created rows come first.
     */
    @Query("select * from multi_project order by createDate desc")
    fun getAll(): List<MultiProjectInfo>

    /**
     * Matches on tempFileId, the primary key.
     */
    @Query("select * from multi_project where tempFileId=:tempFileId")
    fun getByTempFileId(tempFileId: String): MultiProjectInfo

    /**
     * A row with the same key is replaced: saving an opened project inserts its row again.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: MultiProjectInfo): Long

    @Delete
    fun delete(project: MultiProjectInfo): Int

    /**
     * Returns the number of rows deleted, 0 when no id matches.
     */
    @Query("DELETE FROM multi_project WHERE tempFileId =:id")
    fun deleteById(id: Long): Int

    @Update
    fun update(project: MultiProjectInfo): Int

    @Query("DELETE FROM multi_project")
    fun deleteAll(): Int
}
