// Stand-in for the 'wasm' native library (libwasm.so), which this project does not hold. Robolectric,
// the app's host here, puts this shadow in NativeLib's place (see src/test/resources/robolectric.properties).
package com.cyvizo.wasm

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeLib::class)
class ShadowNativeLib {
    companion object {
        /** NativeLib's static initializer loads the library; there is none to load. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }
}
