package com.cyvizo.xcs.database.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvizo.xcs.database.dao.MaterialInfo

@Dao
interface MaterialDao {

    /**
     * Most recently updated rows come first.
     */
    @Query("select * from material order by updated_at desc")
    fun getAll(): List<MaterialInfo>

    /**
     * Writes productId into is_download and jsonData into file_path; only rows matching both
     * is_custom and file_id change.
     */
    @Query("update material set is_download=:productId,updated_at=:updatedAt,file_path=:jsonData where is_custom = :isCustom and file_id =:id ")
    fun update(id: String,isCustom:String,productId: String,updatedAt:Long,jsonData:String)

    @Query("select count(*) from material")
    fun getCount(): Int

    @Insert
    fun insert(material: MaterialInfo): Long

    @Insert
    fun insertAll(materialList: List<MaterialInfo>)

    @Update
    fun update(material: MaterialInfo): Int

    @Query("DELETE FROM material ")
    fun deleteAll()

    @Query("DELETE FROM material WHERE id = :id")
    fun deleteById(id: Long)

    @Query("DELETE FROM material WHERE is_custom = :isCustom")
    fun deleteByCustom(isCustom: String)

    /**
     * Matches productId against is_download, the same column the string update above writes it
     * into.
     */
    @Query("select * from material where is_download = :productId and is_custom =:isCustom")
    fun selectByProductId(productId: String,isCustom:String): List<MaterialInfo>

    @Query("select * from material where id = :id")
    fun selectById(id: Long): MaterialInfo

    @Query("select file_id from material")
    fun selectAllId(): List<MaterialInfo>

    @Query("select file_id, updated_at from material where is_custom = :isCustom")
    fun selectIdAndUpdateAt(isCustom: String): List<MaterialInfo>

    @Query("update material set updated_at = :time where id = :id")
    fun updateModifyDate(id: Long, time: Long)

}
