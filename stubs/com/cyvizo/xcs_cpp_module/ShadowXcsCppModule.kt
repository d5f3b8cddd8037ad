// Stand-in for the 'xcs_cpp_module' native library, which this project does not hold. Robolectric,
// the app's host here, puts this shadow in XcsCppModule's place (see src/test/resources/robolectric.properties).
package com.cyvizo.xcs_cpp_module

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(XcsCppModule::class)
class ShadowXcsCppModule {
    companion object {
        /** XcsCppModule's static initializer loads the library; there is none to load. */
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }
}
