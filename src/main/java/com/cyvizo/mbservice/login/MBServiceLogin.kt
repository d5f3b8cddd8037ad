/*
 * Bridges middleware requests to LoginHelper for Google and Apple sign-in. Building an instance
 * registers both providers with success and error handlers, and each handler passes its result to
 * every cached callback. process routes only the openLogin method. openLogin swaps in a callback
 * that wraps the caller's response callback, checks the type param and starts the login. Activity
 * results are passed on to LoginHelper through onActivityResult.
 */
package com.cyvizo.mbservice.login

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.cyvizo.mbmiddleware.IActivityResult
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.runOnUIThread

class MBServiceLogin(override val delegate: MBResponseDelegate) : MBService, IActivityResult {

    // Callbacks of openLogin requests, notified on every login result
    private val openLoginCallbackCache: MutableList<(SuccessResult?, ErrorResult?) -> Unit> =
        mutableListOf()

    /**
     * Runs once per instance. The handlers read the cache when they are called, so they reach
     * whichever callback openLogin stored last.
     */
    init {
        LoginHelper.instance
            .registerLogin(arrayOf(LoginType.GOOGLE, LoginType.APPLE), {
                openLoginCallbackCache.forEach { call ->
                    call.invoke(it, null)
                }
            }, {
                openLoginCallbackCache.forEach { call ->
                    call.invoke(null, it)
                }
            })
    }


    @Throws(NoMatchMethodException::class)
    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Any method other than openLogin throws NoMatchMethodException carrying the service and
        // method names.
        when (request.header.method) {
            "openLogin" -> {
                openLogin(activity, request, callback)
            }
            else -> {
                throw NoMatchMethodException(request.header.service, request.header.method)
            }
        }
    }

    private fun openLogin(
        activity: Activity,
        request: Request,
        callback: (Response) -> Unit
    ) {
        // All steps below, including changes to the callback cache, run inside the runOnUIThread
        // block.
        runOnUIThread {
            // Each call replaces the previous callback, so only the latest request gets later
            // results.
            openLoginCallbackCache.clear()
            // Cached before params are checked, so this callback stays registered even if
            // validation below throws or rejects the type.
            openLoginCallbackCache.add { successResult, errorResult ->
                if (successResult != null) {
                    callback(
                        Response(
                            header = request.header,
                            data = successResult,
                        )
                    )
                }
                // Errors also go out in the data field, unlike the unregistered-type case below,
                // which fills the error field.
                if (errorResult != null) {
                    callback(
                        Response(
                            header = request.header,
                            data = errorResult,
                        )
                    )
                }
            }

            val paramName = "type"
            when (val params = request.params) {
                null -> throw ParamsException("Params is null")
                is Map<*, *> -> {
                    if (params.isEmpty()) throw ParamsException("Params is empty")

                    // A String value is used directly. A missing key or a non-string value falls
                    // into the catch branches instead.
                    val typeValue: String = try {
                        params[paramName] as String
                    } catch (e: NullPointerException) {
                        throw ParamsException("There is no param named $paramName!")
                    } catch (e: ClassCastException) {
                        // Non-string values are converted through Gson
                        Gson().fromJson(
                            Gson().toJson(params[paramName]),
                            String::class.java
                        )
                    } catch (e: Exception) {
                        throw ParamsException(e.message ?: "")
                    }

                    // Matching is case-sensitive. Only Google and Apple are registered, so any
                    // other string, e.g. "Google", is answered with an error.
                    val loginType = when (typeValue) {
                        "google" -> LoginType.GOOGLE
                        "apple" -> LoginType.APPLE
                        else -> {
                            // Returns from the UI-thread block only, so startLogin is skipped and
                            // no login starts for this request.
                            callback(Response(request.header, error = ParamsException("Login type $typeValue is not registered")))
                            return@runOnUIThread
                        }
                    }
                    // The cast requires the caller's activity to be an AppCompatActivity. Any
                    // other Activity throws ClassCastException here.
                    LoginHelper.instance
                        .startLogin(loginType, activity as AppCompatActivity)
                }
                else -> throw RuntimeException("params is not a obj, can not use this function")
            }
        }
    }

    /**
     * Passes every activity result to LoginHelper without filtering by requestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LoginHelper.instance.onActivityResult(requestCode, resultCode, data)
    }
}
