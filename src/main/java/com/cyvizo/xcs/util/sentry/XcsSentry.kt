/*
 * Starts Sentry at startup with settings picked by BuildConfig.DEBUG: debug builds sample every
 * trace and profile and use the ERROR diagnostic level, while release builds sample 0.3 of them
 * and use FATAL.
 */
package com.cyvizo.xcs.util.sentry

import android.content.Context
import com.cyvizo.xcs.BuildConfig
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid

class XcsSentry {
    companion object {
        fun init(context: Context) {
            SentryAndroid.init(context) { options ->
                options.dsn = "https://DSN_KEY_PLACEHOLDER@sentry.example/37"

                val isDebugger = BuildConfig.DEBUG
                val targetLevel = if (isDebugger) {
                    SentryLevel.ERROR
                } else {
                    SentryLevel.FATAL
                }

                // 0.3 sends roughly 30% of transactions as traces.
                options.tracesSampleRate = if (isDebugger) {
                    1.0
                } else {
                    0.3
                }
                // SDK debug logging is on in both builds; targetLevel limits how verbose it is.
                options.isDebug = true
                options.setDiagnosticLevel(targetLevel)

                //原生层截屏
                options.isAttachScreenshot = true

                //吐看性能分析
                options.profilesSampleRate = if (isDebugger) {
                    1.0
                } else {
                    0.3
                }
                // Tags every event so debug and release reports can be told apart.
                options.environment = if (isDebugger) "debug" else "release"
            }
        }
    }
}
