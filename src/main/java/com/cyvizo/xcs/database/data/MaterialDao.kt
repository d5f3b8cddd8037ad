/*
 * Room queries for the material table: listing by newest updatedAt, counting, inserting, updating
 * by key or by fields, and deleting all rows, one id or one isCustom value. MaterialRepository
 * forwards each call to these methods unchanged.
 */
package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.MaterialInfo

@Dao
interface MaterialDao {

    @Query("select * from material order by updatedAt desc")
    fun getAll(): List<MaterialInfo>

    /**
     * Only the row matching both isCustom and id changes.
     */
    @Query("update material set productId=:productId,updatedAt=:updatedAt,jsonData=:jsonData where isCustom = :isCustom and id =:id ")
    fun update(id: String,isCustom:String,productId: String,updatedAt:Long,jsonData:String)

    @Query("select count(*) from material")
    fun getCount(): Int

    /**
     * Returns the rowid SQLite assigns to the new row.
     */
    @Insert
    fun insert(material: MaterialInfo): Long

    @Insert
    fun insertAll(materialList: List<MaterialInfo>)

    /**
     * Matches on the entity's primary key and returns how many rows changed, which is 0 when none
     * matched.
     */
    @Update
    fun update(material: MaterialInfo): Int

    @Query("DELETE FROM material ")
    fun deleteAll()

    @Query("DELETE FROM material WHERE id = :id")
    fun deleteById(id: Long)

    /**
     * Removes every row whose isCustom equals the given value.
     */
    @Query("DELETE FROM material WHERE isCustom = :isCustom")
    fun deleteByCustom(isCustom: String)

    /**
     * productId holds the material's device codes joined with a trailing comma ("A,B,"), so a
     * material matches when the given code is one of them.
     */
    @Query("select * from material where instr(',' || productId, ',' || :productId || ',') > 0 and isCustom =:isCustom")
    fun selectByProductId(productId: String,isCustom:String): List<MaterialInfo>

    @Query("select * from material where id = :id")
    fun selectById(id: Long): MaterialInfo

    @Query("select id from material")
    fun selectAllId(): List<MaterialInfo>

    @Query("select id, updatedAt from material where isCustom = :isCustom")
    fun selectIdAndUpdateAt(isCustom: String): List<MaterialInfo>

    /**
     * Writes materialModifyDate only, so updatedAt and the getAll order stay unchanged.
     */
    @Query("update material set materialModifyDate = :time where id = :id")
    fun updateModifyDate(id: Long, time: Long)

}
