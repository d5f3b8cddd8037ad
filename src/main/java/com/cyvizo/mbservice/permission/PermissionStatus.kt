package com.cyvizo.mbservice.permission

/**
 * The status Int is what goes into the Response body.
 */
enum class PermissionStatus(val status: Int) {
    UNSURE(0),//没决定/不知道
    GRANTED(1),//用户授权
    DENIED(2),//用户拒绝
}
