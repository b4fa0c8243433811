// The start: Robolectric is the host here. It launches MainActivity with the keystore and vault
// service stand-ins, prints what the first screen shows and saves a screenshot of it under target/.
// Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.qualetix.totp.stub

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.qualetix.totp.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("First screen shows: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
        val screenshot = File("target/start-screen.png")
        screenshot.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${screenshot.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.children.flatMap(::texts)

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            AndroidKeyStoreStub.install()
            val service = VaultServiceStub.start(Integer.getInteger("vault.port", 0), log = true)
            System.setProperty("totp.api.baseUrl", service.baseUrl)
            println("Vault service stand-in running at ${service.baseUrl}")
        }
    }
}
