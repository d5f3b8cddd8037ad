/*
 * Serves the cognitive middleware service. process routes each request by its header method to a
 * handler, and the handler answers through the callback with a Response built on the request
 * header. The handlers share one CognitiveView: openMediaWindow builds it and attaches it inside a
 * screen-sized transparent wrapper, and closeMediaWindowActual detaches and discards it.
 * captureImage and recordAudio each read one numeric parameter, then ask that view to do the work
 * and reply only from its completion listener. View work is handed to runOnUIThread.
 */
package com.cyvizo.mbservice.cognitive

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.gson.Gson
import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.NoMatchMethodException
import com.cyvizo.mbmiddleware.ParamsException
import com.cyvizo.mbmiddleware.ProcessException
import com.cyvizo.mbmiddleware.Request
import com.cyvizo.mbmiddleware.Response
import com.cyvizo.mbservice.utils.runOnUIThread

class MBServiceCognitive constructor(override val delegate: MBResponseDelegate) : MBService {

    /**
     * Null before the first open and after a close. A non-null view with a null parent counts as
     * inactive, and a later open reuses it.
     */
    private var cognitiveView: CognitiveView? = null

    override fun process(activity: Activity, request: Request, callback: (Response) -> Unit) {
        // Unknown methods throw NoMatchMethodException, which the center answers as an error.
        when (request.header.method) {
            "openMediaWindow" -> openMediaWindow(activity, request, callback)
            "closeMediaWindow" -> closeMediaWindow(request, callback)
            "isMediaWindowActive" -> isMediaWindowActive(request, callback)
            "captureImage" -> captureImage(request, callback)
            "recordAudio" -> recordAudio(request, callback)
            else -> throw NoMatchMethodException(request.service, request.method)
        }
    }

    private fun isMediaWindowActive(request: Request, response: (Response) -> Unit) {
        // Active means attached to a parent, so after a close, which nulls the field, this answers
        // false.
        val isOpen = cognitiveView?.parent != null
        response(Response(request.header, isOpen))
    }

    private fun openMediaWindow(currentActivity: Activity, request: Request,
                                response: (Response) -> Unit) {
        // Only an attached view blocks a second open, and the caller gets false plus a
        // ProcessException.
        if (cognitiveView?.parent != null) {
            response(Response(request.header, false, ProcessException("Camera is already opened! Ignore calling.")))
            return
        }
        runOnUIThread {
            val layoutParam = FrameLayout.LayoutParams(
                    CognitiveView.windowWidthInPx(currentActivity),
                    CognitiveView.windowHeightInPx(currentActivity))
            // A leftover detached view is reused and only a missing one is built. Its close
            // listener leads to the same teardown that closeMediaWindow uses.
            if (cognitiveView == null) {
                cognitiveView = CognitiveView(currentActivity, "")
                cognitiveView!!.setOnWindowCloseListener(object : OnWindowCloseListener {
                    override fun onWindowClosed() {
                        closeMediaWindowActual()
                    }
                })
            }
            cognitiveView!!.layoutParams = layoutParam

            // The wrapper fills the screen so the window can be placed at its centered x and y
            // inside it.
            val view = FrameLayout(currentActivity)
            view.setBackgroundColor(Color.TRANSPARENT)
            view.addView(cognitiveView)


            cognitiveView!!.x = CognitiveView.windowCenteredX(currentActivity)
            cognitiveView!!.y = CognitiveView.windowCenteredY(currentActivity)
            currentActivity.addContentView(view, FrameLayout.LayoutParams(
                    CognitiveView.screenSize(currentActivity).x,
                    CognitiveView.screenSize(currentActivity).y))

            // Widen the parent container by the right inset
            // to avoid the screen being cut off
            val safeAreaRight =
                    (cognitiveView!!.rootWindowInsets.consumeDisplayCutout().stableInsetRight)
            // rootWindowInsets is read only after addContentView, because a view that is not
            // attached has none. For example, a 1080 px wide screen with an 80 px right inset gets
            // a 1160 px wide wrapper.
            view.layoutParams = FrameLayout.LayoutParams(
                    CognitiveView.screenSize(currentActivity).x + safeAreaRight,
                    CognitiveView.screenSize(currentActivity).y)
        }
        // This is sent as soon as the block is handed to runOnUIThread, not after the view is
        // attached.
        response(Response(request.header, true))
    }

    private fun closeMediaWindow(request: Request, callback: (Response) -> Unit) {
        // When there is nothing to close, whether it was never opened or is already closed, the
        // caller gets false and the view is left untouched.
        if (cognitiveView == null ||
                cognitiveView?.parent == null) {
            callback(Response(request.header, false))
            return
        }
        closeMediaWindowActual()
        callback(Response(request.header, true))
    }

    /**
     * The order matters: the view is cleared and disposed, then removed from its wrapper, then the
     * wrapper is removed from its own parent. The field is nulled last so the next open builds a
     * fresh view. The view's close listener also reaches this.
     */
    internal fun closeMediaWindowActual() {
        runOnUIThread {
            cognitiveView!!.clear()
            cognitiveView!!.dispose()
            val frameLayout = cognitiveView!!.parent as ViewGroup
            frameLayout.removeView(cognitiveView)
            (frameLayout.parent as ViewGroup)
                    .removeView(frameLayout)
            cognitiveView = null
        }
    }

    private fun captureImage(request: Request, callback: (Response) -> Unit) {
        val shutterDelayKey = "shutterDelay"

        // Params must be a non-empty map. Null and empty params give a ParamsException, and any
        // other type gives a RuntimeException.
        val params: Any = request.params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (params.isEmpty()) throw ParamsException("Params is empty")
        // A value that is not already a Double, such as the integer 3, fails the cast with
        // ClassCastException. It is then converted by writing it to JSON and reading it back as
        // 3.0.
        val shutterDelay: Double = try {
            params[shutterDelayKey] as Double
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $shutterDelayKey!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(params[shutterDelayKey])
            Gson().fromJson<Double>(json, Double::class.javaObjectType)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }


        runOnUIThread {
            val onImageCaptured = object : OnImageCaptured {
                override fun onImageCaptured(filePath: String) {
                    callback(Response(request.header, filePath))
                }
            }
            // shutterDelay is truncated, so 2.7 becomes 2. The callback fires only from the view's
            // capture listener, with the file path as the response value.
            cognitiveView
                    ?.captureImage(shutterDelay.toInt(), onImageCaptured)
        }
    }

    private fun recordAudio(request: Request, callback: (Response) -> Unit) {
        val durationKey = "duration"

        val params: Any = request.params ?: throw ParamsException("Params is null")
        if (params !is Map<*, *>) throw RuntimeException("params is not a obj, can not use this function")
        if (params.isEmpty()) throw ParamsException("Params is empty")
        // duration is read the same way as shutterDelay in captureImage.
        val duration: Double = try {
            params[durationKey] as Double
        } catch (e: NullPointerException) {
            throw ParamsException("There is no param named $durationKey!")
        } catch (e: ClassCastException) {
            val json = Gson().toJson(params[durationKey])
            Gson().fromJson<Double>(json, Double::class.javaObjectType)
        } catch (e: Exception) {
            throw ParamsException(e.message ?: "")
        }


        runOnUIThread {
            val onRecordFinish = object : OnRecordFinishListener {
                override fun onRecordFinish(audioPath: String, isInterrupted: Boolean) {
                    // Only the path is returned, and isInterrupted does not reach the caller.
                    callback(Response(request.header, audioPath))
                }
            }
            // duration is truncated, so 4.9 becomes 4 before the view records.
            cognitiveView
                    ?.recordAudio(duration.toInt(), onRecordFinish)
        }
    }
}
