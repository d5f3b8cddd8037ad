package com.cyvizo.mbservice.ble

import com.cyvizo.xble.server.Characteristic
import com.google.gson.reflect.TypeToken

/**
 * The Gson type of addService's characteristicInfoList: a list of server Characteristics.
 */
class AddServiceListType : TypeToken<List<Characteristic>>()
