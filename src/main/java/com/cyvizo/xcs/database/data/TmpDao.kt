/*
 * Room access to the tmp table: reads every row with the highest id first, inserts, updates by
 * primary key, or clears the table.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.TmpInfo

@Dao
interface TmpDao {

    @Query("SELECT * FROM tmp order by id desc")
    fun getAll(): List<TmpInfo>

    @Insert
    fun insert(tmp: TmpInfo): Long

    @Update
    fun updateProject(tmp: TmpInfo): Int

    @Query("delete from tmp")
    fun deleteAll()

}
