/*
 * Serves the middleware's "uploadFile" and "cancelUpload" methods by checking a Map of request
 * params and handing the work to HttpUploader. uploadFile answers the caller at once with a new
 * task id, then reports success, error and progress as delegate events that carry that id. Ids sit
 * in a set shared by all instances while an upload is active and are freed on success, error or
 * cancel.
 */
package com.cyvizo.mbservice.upload

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import java.io.File
import java.util.Collections
import kotlin.random.Random

class MBServiceUpload(override val delegate: MBResponseDelegate) :
    MBService {

    companion object {
        /**
         * It is synchronized because ids are added when an upload starts and removed from upload
         * callbacks on OkHttp threads; it lives in the companion so every instance draws from one
         * pool.
         */
        private val activeIds: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    }

    private fun newUploadId(): String {
        var id: String
        do {
            // The upper bound is exclusive, so ids run from "10000" to "19999"; add returns false
            // for an id already in use, and the loop then draws again.
            id = Random.nextInt(10000, 20000).toString()
        } while (!activeIds.add(id))
        return id
    }

    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response)->Unit) {
        when (request.method) {
            "uploadFile" -> {
                uploadFile(request, callback)
            }
            "cancelUpload" -> {
                cancelUpload(request, callback)
            }
            else -> {
                // An unknown method is reported with the header's service and method names.
                throw NoMatchMethodException(
                    request.header.service,
                    request.header.method
                )
            }
        }
    }

    /**
     * 取消上传文件
     */
    private fun cancelUpload(request: Request, callback: (Response)->Unit) {
        val params = request.params ?: throw ParamsException(
            "Params is null"
        )

        // params must be a non-empty Map: null or empty input gives a ParamsException, and any
        // other type gives a RuntimeException.
        if(params !is Map<*,*>)
            throw RuntimeException("params is not a obj, can not use this function")

        if (params.isEmpty()) {
            throw ParamsException(
                "Params is empty"
            )
        }

        // 取出id值
        val paramName = "id"
        val id = try {
            // A missing key makes the cast of null to String throw NullPointerException, which
            // becomes a ParamsException; a value of another type goes through a Gson round trip,
            // so the number 123 becomes the JSON 123 and then the string "123".
            params[paramName] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named ${paramName}!")
        } catch (e: ClassCastException) {
            val gson = Gson();
            gson.fromJson(gson.toJson(params[paramName]), String::class.java)
        }catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // Cancelling an id that HttpUploader no longer holds does nothing, and the caller still
        // gets a plain success response.
        HttpUploader.cancelUpload(id);
        // Frees the id so newUploadId can hand it out again.
        activeIds.remove(id)

        callback(Response(request.header))
    }

    /**
     * 上传文件
     */
    private fun uploadFile(request: Request, callback: (Response)->Unit) {

        val params = request.params ?: throw ParamsException(
            "Params is null"
        )

        if(params !is Map<*,*>)
            throw RuntimeException("params is not a obj, can not use this function")

        if (params.isEmpty()) {
            throw ParamsException(
                "Params is empty"
            )
        }

        // 取出filePath值
        val filePathName = "filePath"
        val filePath = try {
            // filePath, url and contentType follow the same missing-key and type-conversion rules
            // as id in cancelUpload.
            params[filePathName] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named ${filePathName}!")
        } catch (e: ClassCastException) {
            val gson = Gson();
            gson.fromJson(gson.toJson(params[filePathName]), String::class.java)
        }catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // 取出url值
        val urlName = "url"
        val url = try {
            params[urlName] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named ${urlName}!")
        } catch (e: ClassCastException) {
            val gson = Gson();
            gson.fromJson(gson.toJson(params[urlName]), String::class.java)
        }catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // 取出params值
        val paramsName = "params"
        val uploadParams = try {
            // The generic cast is unchecked, so any Map passes here and only a non-Map value
            // reaches the Gson fallback.
            params[paramsName] as Map<String, String>
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named ${paramsName}!")
        } catch (e: ClassCastException) {
            val gson = Gson();
            gson.fromJson(gson.toJson(params[paramsName]), Map::class.java) as Map<String, String>
        }catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // 取出paramsType值
        val paramsTypeName = "paramsType"
        val paramsType = try {
            // A Double 1.0 fails the Int cast, is written by Gson as 1.0 and is read back as 1.
            params[paramsTypeName] as Int
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $paramsTypeName!")
        } catch (e: ClassCastException) {
            val gson = Gson();
            gson.fromJson(gson.toJson(params[paramsTypeName]), Int::class.java)
        }catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // 取出contentType值
        val contentTypeName = "contentType"
        val contentType = try {
            params[contentTypeName] as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $contentTypeName!")
        } catch (e: ClassCastException) {
            val gson = Gson();
            gson.fromJson(gson.toJson(params[contentTypeName]), String::class.java)
        }catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // The id is reserved before the upload starts and freed by the success or error callback
        // or by cancelUpload.
        val id = newUploadId()
        val file = File(filePath)

        // All three callbacks run on OkHttp threads; success and error free the id, but progress
        // does not.
        HttpUploader.uploadFile(id, file, url, uploadParams, paramsType, contentType,
            { // upload success
                activeIds.remove(id)
                delegate.send(UploadSuccess(id).toEvent())
            },
            { msg -> // upload error
                activeIds.remove(id)
                delegate.send(UploadError(id, msg).toEvent())
            },
            {progress -> // upload progress
                delegate.send(UploadProgress(id, progress).toEvent())
            }
        )

        // The caller gets only the id now; the outcome arrives later as events.
        callback(Response(request.header, id))
    }
}
