package com.cyvizo.xcs.data

import java.util.Date

/**
 * description: 临时项目
 */
data class TempProject(
    /**
     * 临时工程唯一id
     */

    val tempFileId: String,

    /**
     * 云端工程唯一标识
     */
    var fileId :String,
    /**
     * 工程名字
     */
    var name: String,
    /**
     * 资源库资源唯一id
     */
    var extId: String,
    /**
     * 云端资源实例id
     */
    var extInstanceId: String,
    /**
     * 修改时间
     */
    var updateDate: Date,
    /**
     * 创建时间
     */
    var createDate:Date,
    /**
     * json路径
     */
    val path : String,
    /**
     * 截图路径
     */
    val shot : String,
    /**
     * 功率数据
     */
    val power : String
)
