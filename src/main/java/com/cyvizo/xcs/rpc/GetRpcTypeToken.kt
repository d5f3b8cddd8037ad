/*
 * Gson type token that carries the generic type List<String> for parsing.
 */
package com.cyvizo.xcs.rpc

import com.google.gson.reflect.TypeToken

class GetRpcTypeToken: TypeToken<List<String>>()
