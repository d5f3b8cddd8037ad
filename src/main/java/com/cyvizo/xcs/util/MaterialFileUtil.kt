/*
 * Seeds and refreshes the material table from JSON arrays, turning each element into a
 * MaterialInfo row with its id, isCustom flag, a comma-joined list of device mode codes, a
 * caller-supplied time, updatedAt, the current time and the element's full JSON. saveMaterialToDb
 * loads an asset file on a new thread, but only when the table is empty; the two addMaterial
 * overloads insert whole arrays, one of them skipping given ids; updateMaterial rewrites rows
 * whose id already exists and inserts the rest. Every entry point builds its own repository from
 * AppDatabase and goes through parseMaterial, which throws when id, updatedAt or machineParas is
 * missing.
 */
package com.cyvizo.xcs.util

import android.content.Context
import com.cyvizo.xcs.assets.AssetsManager
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.MaterialInfo
import com.cyvizo.xcs.database.repository.MaterialRepository
import org.json.JSONArray
import org.json.JSONObject

object MaterialFileUtil {

    /**
     * Both the work and the callback run on the new background thread. If reading or parsing the
     * asset throws, the thread ends and the callback is not invoked.
     */
    fun saveMaterialToDb(context: Context, assetPath: String, callback: () -> Unit = {}) {
        Thread {
            val materialDao = AppDatabase.getDatabase(context).materialDao()
            val materialRepository = MaterialRepository(materialDao)
            val materialCount = materialRepository.count()
            // Any existing row skips seeding entirely, so the asset is only imported into an empty
            // table.
            if (materialCount > 0) {
                println("material count = $materialCount")
                callback()
                return@Thread
            }
            val materialStr = AssetsManager.readStringFromAssets(context, assetPath)
            val materialArray = JSONArray(materialStr)
            materialRepository.deleteAll()
            addMaterial(context, materialArray)
            callback()
        }.start()

    }

    fun addMaterial(context: Context, materialArray: JSONArray) {
        val materialDao = AppDatabase.getDatabase(context).materialDao()
        val materialRepository = MaterialRepository(materialDao)
        val length = materialArray.length()
        val list: MutableList<MaterialInfo> = mutableListOf()
        val currentTime = System.currentTimeMillis()
        for (j in 0 until length) {
            val itemMaterial = materialArray.getJSONObject(j)
            // Subtracting the index gives each row a distinct, descending value: with a clock of
            // 1000, rows 0, 1 and 2 get 1000, 999 and 998, so array order can be recovered by
            // sorting on it.
            val material = parseMaterial(itemMaterial, currentTime - j)
            list.add(material)
        }
        materialRepository.insertAll(list)
    }

    fun addMaterial(context: Context, materialArray: JSONArray, excludeIds: List<String>) {
        val materialDao = AppDatabase.getDatabase(context).materialDao()
        val materialRepository = MaterialRepository(materialDao)
        val length = materialArray.length()
        val list: MutableList<MaterialInfo> = mutableListOf()
        val currentTime = System.currentTimeMillis()
        for (j in 0 until length) {
            val itemMaterial = materialArray.getJSONObject(j)
            val id = itemMaterial.getString("id")
            // Excluded ids are skipped before parsing. Unlike the other overload, every kept row
            // shares the same time value.
            if (excludeIds.contains(id)) {
                continue
            }
            val material = parseMaterial(itemMaterial, currentTime)
            list.add(material)
        }
        materialRepository.insertAll(list)
    }

    /**
     * currentTime is stored exactly as given; updateMaterial passes null.
     */
    private fun parseMaterial(itemMaterial: JSONObject, currentTime: Long?): MaterialInfo {
        val id = itemMaterial.getString("id")
        val updatedAt = itemMaterial.getLong("updatedAt")
        var isCustom = "false"
        if (itemMaterial.has("isCustom")) {
            isCustom = itemMaterial.getString("isCustom")
        }
        val machineArray = itemMaterial.getJSONArray("machineParas")
        val lengthM = machineArray.length()
        val productIdBuilder = StringBuilder()
        for (m in 0 until lengthM) {
            val productId = machineArray.getJSONObject(m).getJSONObject("deviceMode")
                .getString("code")
            // Codes are joined with a trailing comma, e.g. A1 and B2 give "A1,B2,"; an empty
            // machineParas array gives "".
            productIdBuilder.append(productId).append(",")
        }
        val productId = productIdBuilder.toString()
        val material = MaterialInfo(
            id,
            isCustom,
            productId,
            currentTime,
            updatedAt,
            System.currentTimeMillis(),
            itemMaterial.toString())
        return material
    }

    fun updateMaterial(context: Context, machineArray: JSONArray) {
        val materialDao = AppDatabase.getDatabase(context).materialDao()
        val materialRepository = MaterialRepository(materialDao)
        val length = machineArray.length()
        // Existing ids are read once before the loop, so a new id that appears twice in the array
        // is queued for insertion twice.
        val list: List<MaterialInfo>? = materialRepository.selectAllId()
        val materialIdsList: List<String> = list?.map { it.id } ?: ArrayList(0)
        val addMaterialList: MutableList<MaterialInfo> = mutableListOf()
        for (j in 0 until length) {
            val itemMaterial = machineArray.getJSONObject(j)
            val material = parseMaterial(itemMaterial, null)
            val isExists = materialIdsList.contains(material.id)
            if (isExists) {
                // Existing rows get only these five values rewritten; the time values set by
                // parseMaterial are not passed.
                materialRepository.update(
                    material.id,
                    material.isCustom!!,
                    material.productId!!,
                    material.updatedAt!!,
                    material.jsonData!!
                )
            } else {
                addMaterialList.add(material)
            }
        }
        if (addMaterialList.size > 0) {
            materialRepository.insertAll(addMaterialList)
        }
    }
}
