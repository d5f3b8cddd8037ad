package com.cyvizo.mbservice.localservice.server

internal const val TAG = "LiveService"
