/*
 * Drives the firmware updater window from end to end: an upload through stubs/autosampler.sh
 * checked byte by byte, refusals for a missing file or no device, and a path restored from
 * main.properties. Each test opens a window with start(), reaches its controls inside fx, and
 * polls with waitFor.
 */
package com.elrenia.autosamplerdemo

import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField
import javafx.stage.Stage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tornadofx.*

// Starts the App and its view as the program does, in a new scope each time, and works the
// window's controls on the JavaFX thread. Runs in surefire's scratch working directory.
class FirmwareUpdaterViewTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startFx() {
            // Starts the toolkit once; setImplicitExit(false) keeps it alive after a test closes
            // its last window, so later tests can open new stages.
            Platform.startup {}
            Platform.setImplicitExit(false)
        }
    }

    @TempDir
    lateinit var dir: File
    private var stage: Stage? = null

    // Waits up to 10 seconds for block to run on the JavaFX thread; a timeout throws
    // TimeoutException, and a failure in block comes back as ExecutionException.
    private fun <T> fx(block: () -> T): T {
        val task = FutureTask(block)
        Platform.runLater(task)
        return task.get(10, TimeUnit.SECONDS)
    }

    private fun start() = fx {
        val app = FirmwareUpdaterApp()
        // TornadoFX keeps one instance of each view per scope, so a new Scope gives each test a
        // fresh view.
        app.scope = Scope()
        stage = Stage()
        app.start(stage!!)
    }

    // The controls, looked up on the JavaFX thread
    private fun device() = stage!!.scene.root.lookup(".combo-box") as ComboBox<String>
    private fun file() = stage!!.scene.root.lookup(".text-field") as TextField
    private fun progress() = stage!!.scene.root.lookup(".progress-bar") as ProgressBar
    // Throws NoSuchElementException if no button has that text.
    private fun button(text: String) = stage!!.scene.root.lookupAll(".button").first { (it as Button).text == text } as Button

    // Checks test every 100 ms and fails with the message what once the deadline passes.
    private fun waitFor(seconds: Int, what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!test()) {
            assertTrue(System.currentTimeMillis() < end, what)
            Thread.sleep(100)
        }
    }

    @AfterEach
    fun close() {
        fx { stage?.close() }
        // Deletes the remembered path so it cannot carry into the next test.
        File("main.properties").delete()
    }

    @Test
    fun updateSendsTheFileToTheStandIn() {
        val firmware = File(dir, "fw.bin")
        // 40000 bytes fill 312.5 blocks of 128, so 313 blocks, or 40064 bytes, should be stored,
        // ending in 64 bytes of 0x1A.
        val data = ByteArray(40000) { (it * 7 + it / 256).toByte() }
        firmware.writeBytes(data)
        val received = File(dir, "device").apply { mkdir() }
        val standIn = ProcessBuilder(File(System.getProperty("basedir"), "stubs/autosampler.sh").path, received.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "stand-in.log")).start()
        try {
            waitFor(10, "stand-in port") { File("/dev/ttyELRENIA0").exists() }
            start()
            fx {
                device().value = "Pseudo-Terminal Device"
                file().text = firmware.path
                button("Update from file").fire()
            }
            // The update runs in the background, so the field is already disabled and the progress
            // bar shown when the fx call returns.
            assertTrue(fx { file().isDisabled && progress().isVisible })
            waitFor(60, "transfer end") { !fx { file().isDisabled } }
            assertTrue(fx { !progress().isVisible && progress().progress > 0.9 })
            assertTrue(standIn.waitFor(10, TimeUnit.SECONDS))
        } finally {
            standIn.destroy()
        }
        val stored = File(received, "firmware.bin").readBytes()
        assertEquals(0, stored.size % 128)
        assertArrayEquals(data, stored.copyOf(data.size))
        assertTrue(stored.drop(data.size).all { it == 0x1A.toByte() })
    }

    @Test
    fun updateChecksFileAndDevice() {
        start()
        fx {
            device().value = "Pseudo-Terminal Device"
            file().text = File(dir, "missing.bin").path
            button("Update from file").fire()
        }
        // A missing file clears the path and leaves the field enabled.
        assertEquals("", fx { file().text })
        assertFalse(fx { file().isDisabled })

        val firmware = File(dir, "fw.bin").apply { writeText("x") }
        fx {
            // With no device chosen, the path stays and no control is disabled.
            device().value = null
            file().text = firmware.path
            button("Update from file").fire()
        }
        assertEquals(firmware.path, fx { file().text })
        assertFalse(fx { file().isDisabled || device().isDisabled })
    }

    @Test
    fun fileIsRememberedWhileItExists() {
        val firmware = File(dir, "fw.bin").apply { writeText("x") }
        File("main.properties").writeText("file=${firmware.path}\n")
        start()
        assertEquals(firmware.absolutePath, fx { file().text })
        // Closes the first window and deletes main.properties before the second start.
        close()

        firmware.delete()
        start()
        assertEquals("", fx { file().text })
    }
}
