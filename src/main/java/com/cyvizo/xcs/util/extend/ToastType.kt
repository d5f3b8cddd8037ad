/*
 * Toast styles passed to showTopToast; the input dialog uses TYPE_INFO.
 */
package com.cyvizo.xcs.util.extend

enum class ToastType {
    TYPE_LOADING,
    TYPE_SUCCESS,
    TYPE_ERROR,
    TYPE_INFO
}
