package com.qualetix.totp

import com.qualetix.totp.stub.AndroidKeyStoreStub
import org.junit.BeforeClass

/**
 * Base of the Robolectric tests: the device keystore stand-in is registered before the
 * application is created.
 */
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun installStubs() {
            AndroidKeyStoreStub.install()
        }
    }
}
