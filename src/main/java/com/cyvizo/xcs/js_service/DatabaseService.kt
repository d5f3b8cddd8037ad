/*
 * Serves database requests from the middleware bridge by routing each request's method name to a
 * handler that reads, writes or clears project, temp and sensor-event rows. process is the single
 * entry point. Each handler checks request.params, turns its "info" or "id" entry into a typed
 * object, calls one repository method, and then calls the callback once with the request header
 * and, for reads, the result. The three repositories are built lazily from AppDatabase, with the
 * delegate as the Android context, so no database work happens until a handler first uses one.
 * Errors are thrown out of process rather than passed to the callback.
 */
package com.cyvizo.xcs.js_service

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xcs.database.AppDatabase
import com.cyvizo.xcs.database.dao.ProjectInfo
import com.cyvizo.xcs.database.dao.SensorEventInfo
import com.cyvizo.xcs.database.dao.TmpInfo
import com.cyvizo.xcs.database.repository.ProjectRepository
import com.cyvizo.xcs.database.repository.SensorEventRepository
import com.cyvizo.xcs.database.repository.TmpRepository

/**
 * Created for a delegate by DatabaseServiceType; the delegate must be an Activity for any handler
 * that touches a repository to run.
 */
class DatabaseService(override val delegate: MBResponseDelegate): MBService {

    /**
     * The cast runs on first access, so a delegate that is not an Activity throws
     * ClassCastException at the first repository use, not at construction. The activity argument
     * given to process is not used for this.
     */
    private val activity: Activity by lazy {
        delegate as Activity
    }

    /**
     * Built once, on first use, from the DAO that AppDatabase.getDatabase gives for the
     * application context; the temp and sensor-event repositories below follow the same pattern.
     */
    private val projectRepository: ProjectRepository by lazy {
        val dao = AppDatabase.getDatabase(activity.applicationContext).projectDao()
        ProjectRepository(dao)
    }

    private val tmpRepository: TmpRepository by lazy {
        val dao = AppDatabase.getDatabase(activity.applicationContext).tmpDao()
        TmpRepository(dao)
    }

    private val sensorEventRepository: SensorEventRepository by lazy {
        val dao = AppDatabase.getDatabase(activity.applicationContext).sensorEventDao()
        SensorEventRepository(dao)
    }

    /**
     * Matches the exact, case-sensitive method string. An unknown name throws
     * NoMatchMethodException and no callback is made. Exceptions thrown by handlers also escape
     * from here, so the caller sees the failure instead of a Response.
     */
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.method) {
            "getAllProjectInfo" -> getAllProjectInfo(request, callback)
            "updateProject" -> updateProject(request, callback)
            "getAllTempInfo" -> getAllTempInfo(request, callback)
            "deleteAllSensorEventInfo" -> deleteAllSensorEventInfo(request, callback)
            "getAllSensorEventInfo" -> getAllSensorEventInfo(request, callback)
            "deleteAllTempInfo" -> deleteAllTempInfo(request, callback)
            "insertSensorEventInfo" -> insertSensorEventInfo(request, callback)
            "deleteProjectInfo" -> deleteProjectInfo(request, callback)
            "getProjectInfoById" -> getProjectInfoById(request, callback)
            "updateTempInfo" -> updateTempInfo(request, callback)
            "insertTempInfo" -> insertTempInfo(request, callback)
            "insertProjectInfo" -> insertProjectInfo(request, callback)
            "updateSensorEventInfo" -> updateSensorEventInfo(request, callback)
            else -> throw NoMatchMethodException(request.service, request.method)
        }
    }

    /**
     * Clears every sensor-event row without reading params, then answers with a Response carrying
     * only the request header.
     */
    private fun deleteAllSensorEventInfo(request: Request, callback: (Response) -> Unit){
        sensorEventRepository.deleteAll()
        callback(Response(request.header))
    }

    /**
     * Needs params to be a non-empty map holding "info". A missing or null "info" makes the !!
     * throw NullPointerException, which is reported as ParamsException. If the value is not
     * already a SensorEventInfo, for example a generic map decoded from JSON, the cast fails. The
     * value is then written back to JSON and read as SensorEventInfo, so {"info": {...}} arrives
     * as a map and leaves as an entity. An exception thrown inside that fallback is not caught by
     * the later catch clause, so a Gson error escapes unchanged.
     */
    private fun updateSensorEventInfo(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        // Non-map params, such as a list or a string, throw a plain RuntimeException, not
        // ParamsException.
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        // The cast is unchecked. A map whose keys are not Strings simply misses the "info" lookup
        // and ends in the missing-param error.
        val map = params as Map<String, Any?>
        val info: SensorEventInfo = try {
            map[paramName]!! as SensorEventInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, SensorEventInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        sensorEventRepository.update(info)
        callback(Response(request.header))
    }

    /**
     * Same parsing as updateSensorEventInfo; only the repository call differs.
     */
    private fun insertSensorEventInfo(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val info: SensorEventInfo = try {
            map[paramName]!! as SensorEventInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, SensorEventInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        sensorEventRepository.insert(info)
        callback(Response(request.header))
    }

    /**
     * Passes the repository's result unchanged as the response body; params are not read.
     */
    private fun getAllSensorEventInfo(request: Request, callback: (Response) -> Unit){
        val infoList = sensorEventRepository.getAll()
        callback(Response(request.header, infoList))
    }

    /**
     * Clears the temp table; like the sensor-event clear, it ignores params.
     */
    private fun deleteAllTempInfo(request: Request, callback: (Response) -> Unit){
        tmpRepository.deleteAll()
        callback(Response(request.header))
    }

    /**
     * Same params rules as the sensor-event handlers, converting "info" to TmpInfo before the
     * update.
     */
    private fun updateTempInfo(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val info: TmpInfo = try {
            map[paramName]!! as TmpInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, TmpInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        tmpRepository.update(info)
        callback(Response(request.header))
    }

    /**
     * Insert counterpart of updateTempInfo, with identical parsing and error handling.
     */
    private fun insertTempInfo(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val info: TmpInfo = try {
            map[paramName]!! as TmpInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, TmpInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        tmpRepository.insert(info)
        callback(Response(request.header))
    }

    /**
     * Returns the temp rows from the repository as the body without reading params.
     */
    private fun getAllTempInfo(request: Request, callback: (Response) -> Unit){
        val infoList = tmpRepository.getAll()
        callback(Response(request.header, infoList))
    }

    /**
     * Deletes using the whole ProjectInfo parsed from "info", not an id. Which row matches is up
     * to projectRepository.delete.
     */
    private fun deleteProjectInfo(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val info: ProjectInfo = try {
            map[paramName]!! as ProjectInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, ProjectInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        projectRepository.delete(info)
        callback(Response(request.header))
    }

    /**
     * Same parsing as deleteProjectInfo; the parsed object goes to updateProject.
     */
    private fun updateProject(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val info: ProjectInfo = try {
            map[paramName]!! as ProjectInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, ProjectInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        projectRepository.updateProject(info)
        callback(Response(request.header))
    }

    /**
     * Reads "id" instead of "info". A non-String id, for example the boolean true, fails the cast
     * and is converted through its JSON text, giving the string "true", before the lookup.
     */
    private fun getProjectInfoById(request: Request, callback: (Response) -> Unit){
        val paramName = "id"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val id: String = try {
            map[paramName]!! as String
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, String::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }

        // The lookup result goes back as the response body with no check on what was found.
        val projectInfo = projectRepository.getById(id)
        callback(Response(request.header, projectInfo))
    }

    /**
     * Same parsing as the other project handlers; the object is passed to insert.
     */
    private fun insertProjectInfo(request: Request, callback: (Response) -> Unit){
        val paramName = "info"
        val params = request.params ?: throw ParamsException("Params is null")
        if(params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if(params.isEmpty()) throw ParamsException("Params is empty")
        val map = params as Map<String, Any?>
        val info: ProjectInfo = try {
            map[paramName]!! as ProjectInfo
        } catch (e: NullPointerException){
            throw ParamsException("There is no param named $paramName!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(map[paramName])
            Gson().fromJson(json, ProjectInfo::class.java)
        } catch (e: Exception){
            throw ParamsException(e.message ?: "")
        }
        projectRepository.insert(info)
        callback(Response(request.header))
    }

    /**
     * Returns every project row from the repository as the body; takes no params.
     */
    private fun getAllProjectInfo(request: Request, callback: (Response) -> Unit){
        val infoList = projectRepository.getAll()
        callback(Response(request.header, infoList))
    }

}
