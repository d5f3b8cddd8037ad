/*
 * Serves the page's "app" service calls by matching the request's method name and answering
 * through the callback with a Response that carries the request header back. Constant and
 * environment queries reply at once. pagePathChange, openWebInApp and url2InterceptorUrl first
 * pull one string field out of a non-empty params map, using the same validation and Gson
 * fallback. The review methods pair Statistic's stored state with AppReviewsHelper, and
 * isAllowReviews answers from the helper's own callback. Failures are thrown to the caller of
 * process rather than sent through the callback.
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
import com.cyvizo.xcs.FilePathHelper
import com.cyvizo.xcs.MainActivity
import com.cyvizo.xcs.Statistic
import com.cyvizo.xcs.util.AppReviewsHelper
import com.cyvizo.xcs.util.FilePathUtil
import com.cyvizo.xlink.core.util.NetWorkUtil

class XCSAppService(override val delegate: MBResponseDelegate) : MBService {
    /**
     * Each branch calls callback at most once, and only when nothing threw before it; an unknown
     * method name throws NoMatchMethodException.
     */
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        when (request.method) {
            "getOsPlatform" -> {
                callback(Response(request.header, "Android"))
            }
            "appContentId" -> {
                callback(Response(request.header, "xcs-mobile-android"))
            }
            "getAppFontPath" -> {
                callback(Response(request.header, FilePathUtil.getAppFontsFilePath()))
            }
            "getLocalIp" -> {
                callback(Response(request.header, NetWorkUtil.getIpAddress(activity)))
            }
            "pagePathChange" -> {
                pagePathChange(activity, request, callback)
            }
            "openWebInApp" -> {
                openWebInApp(activity, request, callback)
            }
            "url2InterceptorUrl" -> {
                url2InterceptorUrl(request, callback)
            }
            "isAllowReviews" -> {
                isAllowReviews(activity, request, callback)
            }
            "showAppReviews" -> {
                showAppReviews(activity, request, callback)
            }
            "getFetchFileHost" -> {
                // Appends a slash to baseUrl so the page can put a relative file path straight
                // after the host.
                callback(Response(request.header, FilePathHelper.baseUrl + "/"))
            }
            else -> throw NoMatchMethodException(request.service, request.method)
        }
    }

    /**
     * Reads params.path and passes it to MainActivity.notifyCurrentWebPathChange, then replies
     * true.
     */
    private fun pagePathChange(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // Missing params and an empty map raise ParamsException, but params of any non-map type
        // raise a plain RuntimeException.
        val aPath = request.params ?: throw ParamsException("Params is null")
        if (aPath is Map<*, *>) {
            if (aPath.isEmpty()) {
                throw ParamsException("Params is empty")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        // Unchecked cast: the field is only looked up by a string key, so a map keyed by other
        // types fails as a missing field.
        val realParams = aPath as Map<String, Any?>
        // A String value is used as is. A null or absent value throws NullPointerException, which
        // becomes ParamsException. Any other type is serialized with Gson and read back as a
        // String, e.g. the number 5 comes back as "5".
        val path = try {
            (realParams["path"] ?: throw NullPointerException()) as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named path!")
        } catch (e: ClassCastException) {
            (Gson().fromJson(Gson().toJson(realParams["path"]), String::class.java))
        } catch (e: Exception) {
            // Other failures keep their message, or an empty one when the exception has none.
            throw ParamsException(e.message ?: "")
        }

        (activity as MainActivity).notifyCurrentWebPathChange(path)
        // Reached only if the activity is a MainActivity, since the cast above throws
        // ClassCastException for any other Activity.
        callback(Response(request.header, true))
    }

    /**
     * Same params handling as pagePathChange, reading url instead of path; needs no activity.
     */
    private fun url2InterceptorUrl(request: Request, callback: (Response) -> Unit) {
        val aPath = request.params ?: throw ParamsException("Params is null")
        if (aPath is Map<*, *>) {
            if (aPath.isEmpty()) {
                throw ParamsException("Params is empty")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        val realParams = aPath as Map<String, Any?>
        val url = try {
            (realParams["url"] ?: throw NullPointerException()) as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named url!")
        } catch (e: ClassCastException) {
            (Gson().fromJson(Gson().toJson(realParams["url"]), String::class.java))
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // Converts the local path into the service path form and replies with the result.
        val targetPath = FilePathHelper.localPathToServicePath(url)
        callback(Response(request.header, targetPath))
    }

    /**
     * Extracts params.url the same way and asks MainActivity to open it inside the app.
     */
    private fun openWebInApp(activity: Activity, request: Request, callback: (Response) -> Unit) {
        val aUrl = request.params ?: throw ParamsException("Params is null")
        if (aUrl is Map<*, *>) {
            if (aUrl.isEmpty()) {
                throw ParamsException("Params is empty")
            }
        } else {
            throw RuntimeException("params is not a obj, can not use this function")
        }
        val realParams = aUrl as Map<String, Any?>
        val url = try {
            (realParams["url"] ?: throw NullPointerException()) as String
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named url!")
        } catch (e: ClassCastException) {
            (Gson().fromJson(Gson().toJson(realParams["url"]), String::class.java))
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }

        // Any other Activity type opens nothing, yet the reply below is still sent.
        when (activity) {
            is MainActivity -> {
                activity.openWebInApp(url)
            }
        }
        // The reply is the string "1", not a boolean as in pagePathChange.
        callback(Response(request.header, "1"))
    }

    /**
     * Replies false without asking AppReviewsHelper when Statistic reports a saved review state;
     * otherwise the answer comes from the helper's callback.
     */
    private fun isAllowReviews(activity: Activity, request: Request, callback: (Response) -> Unit) {
        if (Statistic.getAppReviewsState(activity)) {
            //应用已经评论过
            callback(Response(request.header, false))
        } else {
            AppReviewsHelper.isAllowReviews { isAllowReviews ->
                if (isAllowReviews) {
                    // Only a true answer saves the review state; false leaves it unsaved.
                    Statistic.saveAppReviewsState(activity)
                }
                callback(Response(request.header, isAllowReviews))
            }
        }
    }

    /**
     * Shows the review prompt only for MainActivity, and replies with a header-only Response
     * either way.
     */
    private fun showAppReviews(activity: Activity, request: Request, callback: (Response) -> Unit) {
        if (activity is MainActivity) {
            AppReviewsHelper.showAppReviews(activity)
        }
        callback(Response(request.header))
    }

}
