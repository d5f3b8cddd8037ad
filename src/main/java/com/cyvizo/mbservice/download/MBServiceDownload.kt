/*
 * Routes bridge requests by method name to start, abort, pause or resume downloads through the
 * shared DownloadManager instance. Starting a download returns a generated task id through the
 * callback. Later progress, success and error events for that id go out through the delegate. The
 * other three methods take that id back as the "taskId" param. An unknown method name throws
 * NoMatchMethodException.
 */
package com.cyvizo.mbservice.download

import android.app.Activity
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.xdownloader.DownloadListener
import com.cyvizo.xdownloader.DownloadManager
import kotlin.random.Random

class MBServiceDownload(override val delegate: MBResponseDelegate) : MBService {
    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.header.method) {
            "downloadFile" -> downloadFile(activity, request, callback)
            "abortDownload" -> cancelDownload(request, callback)
            "pauseDownload" -> pauseDownload(request, callback)
            "resumeDownload" -> resumeDownload(request, callback)
            else -> throw NoMatchMethodException(request.header.service, request.header.method)
        }
    }

    /**
     * Reads a string parameter from the request's params map, converting
     * non-string values through Gson.
     */
    private fun Request.stringParam(name: String): String {
        // Params must be a non-empty map. Null or empty params raise ParamsException, and a
        // non-map raises RuntimeException.
        val params = params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        if (params.isEmpty()) {
            throw ParamsException("Params is empty")
        }
        return try {
            // A missing key is turned into a NullPointerException so the catch below reports it as
            // an absent param.
            val value = params[name]
                ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
            value as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $name!")
        } catch (e: ClassCastException) {
            // A value that is not a string is serialized to JSON and read back with Gson's String
            // reader.
            val json = Gson().toJson(params[name])
            Gson().fromJson(json, String::class.java)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }
    }

    private fun downloadFile(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // The id is a random integer from 10000 to 19999 as text, e.g. "12345". The listener below
        // and the later pause, resume and abort calls all use it.
        val taskId = Random.nextInt(10000, 20000).toString()
        val url = request.stringParam("url")
        val savePath = request.stringParam("savePath")
        DownloadManager.instance.startDownLoad(
            activity.application, taskId, url, savePath,
            downloadListener = object : DownloadListener {
                override fun downloading(progress: Float) {
                    delegate.send(DownloadProgress(taskId, progress).toEvent())
                }

                override fun downloadComplete(downLoadFilePath: String) {
                    delegate.send(DownloadSuccess(taskId).toEvent())
                }

                override fun downloadError(msg: String?) {
                    // A null error message is sent as an empty string.
                    delegate.send(DownloadError(taskId, msg ?: "").toEvent())
                }
            }
        )
        // The task id is returned to the caller once the download has been started.
        callback(Response(request.header, taskId))
    }

    private fun cancelDownload(request: Request, callback: (Response) -> Unit) {
        // abortDownload maps to DownloadManager's cancel. A missing taskId param raises
        // ParamsException before any call is made.
        DownloadManager.instance.cancelDownload(request.stringParam("taskId"))
        callback(Response(request.header))
    }

    private fun pauseDownload(request: Request, callback: (Response) -> Unit) {
        DownloadManager.instance.pauseDownload(request.stringParam("taskId"))
        callback(Response(request.header))
    }

    private fun resumeDownload(request: Request, callback: (Response) -> Unit) {
        DownloadManager.instance.resumeDownLoad(request.stringParam("taskId"))
        callback(Response(request.header))
    }
}
