/*
 * Builds a form for sending a firmware file to a device over a serial port, and keeps the last
 * chosen file and folder in main.properties between runs. At construction it reads the saved
 * settings and lists the serial ports by their description. "Update from file" checks the file and
 * port, marks the form busy and hands the opened port and a progress listener to FirmwareUpdate.
 * The listener turns byte counts into the progress fraction, and when the transfer is done it
 * closes the port and clears the busy flag.
 */
package com.elrenia.autosamplerdemo

import com.fazecast.jSerialComm.SerialPort
import com.elrenia.autosamplerdemo.autosamplerapi.base.FirmwareUpdate
import com.elrenia.autosamplerdemo.autosamplerapi.xmodem.XModemListener
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.Properties
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.stage.FileChooser
import tornadofx.*

class FirmwareUpdaterView: View("Elrenia Firmware Updater") {
    // Must stay above defaultFilePath and defaultDirectory, since their initializers read these
    // properties in declaration order.
    private var mainProperties = loadProperties()

    private val defaultFilePath = getDefaultFile()
    private val defaultDirectory = getDefaultDirectory()

    private val model = object: ViewModel() {
        val serial = bind {SimpleStringProperty()}
        // Filled once when the view is built, so ports attached later do not show up in the list.
        val list = FXCollections.observableArrayList(listPorts())
        val selectedPort = SimpleStringProperty()
        val file = bind{SimpleStringProperty(defaultFilePath)}
        val progress = bind { SimpleDoubleProperty(0.0) }
        // Disables every input and shows the progress bar while true; the transfer listener clears
        // it.
        var busy = SimpleBooleanProperty(false)

    }
    var port: SerialPort? = null

    private val xmListener = object : XModemListener {
        // Starts at 1.0 so progress never divides by zero before transferBegin sets the real size;
        // for a size of 2048 with 512 sent, progress is 0.25.
        var len = 1.0
        override fun transferDone() {
            // Clearing the shared port here lets the next update open a fresh one.
            port?.closePort()
            port = null
            model.busy.value = false
        }

        override fun transferBegin(name: String?, size: Long) {
            len = size.toDouble()
        }

        override fun transferData(transferred: Long) {
            model.progress.value = transferred / len
        }
    }

    override val root = form {
        addClass(Styles.loginScreen)
        fieldset {
            field("Device") {
                combobox(model.selectedPort, model.list) {
                    this.disableWhen(model.busy)
                }
            }

            field("File") {

                textfield(model.file) {
                    required()

                    this.disableWhen(model.busy)
                }
                button("Choose") {
                    this.disableWhen(model.busy)
                    action {
                        val fileChooser = FileChooser()
                        val file = File(model.file.value)
                        // defaultDirectory is read once at startup, so a folder saved below only
                        // applies after a restart.
                        val dir = File(defaultDirectory)
                        if (file.exists()) {
                            fileChooser.initialDirectory = file.parentFile
                        } else if (dir.exists()) {
                            fileChooser.initialDirectory = dir
                        }

                        val newPath = fileChooser.showOpenDialog(primaryStage)?.absolutePath
                        if (newPath != null) {
                            try {
                                model.file.value = newPath
                                mainProperties.setProperty("file", newPath)
                                // Stores the folder of the new file so the next start can open the
                                // chooser there.
                                mainProperties.setProperty("directory", File(model.file.value).parentFile.absolutePath)
                                // Uses the same relative path that loadProperties reads, so it
                                // resolves against the working directory.
                                FileWriter("main.properties").use { mainProperties.store(it, "") }
                            } catch (e: Exception) {

                            }
                        }
                    }
                }
            }

            field {
                button("Update from file") {
                    isDefaultButton = true
                    this.disableWhen(model.busy)
                    action {
                        val fileName = model.file.value

                        try {
                            val file = File(fileName);
                            // A missing file empties the field and stops, before any port is
                            // opened.
                            if (!file.exists()) {
                                model.file.value = ""
                                return@action
                            }
                        } catch (e: Exception) {
                        }
                        val portName = model.selectedPort.value
                        if (portName == null || portName == "") {
                            return@action
                        }

                        // Set before the port lookup so the form is locked while the port opens
                        // and the transfer runs.
                        model.busy.value = true
                        model.progress.value = 0.0


                        // The port is looked up again by its description and comes back already
                        // open and configured.
                        port = findPortByDescription(model.selectedPort.value)
                        if (port != null) {
                            // busy stays true on this branch until the listener's transferDone
                            // resets it.
                            FirmwareUpdate(port!!).burn(xmListener, fileName)
                        } else {
                            model.busy.value = false
                        }

                    }
                }
                this.progressbar(model.progress) {
                    visibleWhen(model.busy)
                }
            }
            spacer {}
        }
    }

    private fun loadProperties(): Properties {
        val p = Properties()
        try {
            // If the file is absent or unreadable, an empty Properties is returned and later
            // defaults fall back to "".
            FileReader("main.properties").use { p.load(it) }
        } catch (e: Exception) {

        }
        return p
    }

    private fun getDefaultFile():String {
        try {
            var fileName = mainProperties.getProperty("file", "")
            val f = File(fileName);
            // A saved path that no longer exists yields "", so the file field starts empty.
            if (f.exists()) {
                return f.absolutePath
            } else {
                return ""
            }
        } catch (e: Exception) {
        }
        return ""
    }

    private fun getDefaultDirectory():String {
        try {
            val fileName = mainProperties.getProperty("directory", "")
            val f = File(fileName);
            // The saved value must be an existing directory; a plain file gives "".
            if (f.exists() && f.isDirectory) {
                return f.absolutePath
            } else {
                return ""
            }
        } catch (e: Exception) {
        }
        return ""
    }

    fun listPorts():List<String> {
        val ports = SerialPort.getCommPorts();
        val l = ArrayList<String>()
        ports.forEach {
            println("Discovered $it")
            // The description is both the combo box entry and the key findPortByDescription
            // matches on.
            l.add(it.portDescription)
        }
        return l
    }



    fun findPortByDescription(portDescription: String) : SerialPort? {
        val ports = SerialPort.getCommPorts();

        ports.forEach {
            println("Discovered $it")
            // With several ports sharing one description, the first of them that opens is
            // returned.
            if (it.portDescription == portDescription) {
                println("Connecting to $it")

                it.setBaudRate(115200)
                it.setNumStopBits(1)
                it.setNumDataBits(8)
                it.setParity(SerialPort.NO_PARITY)
                // Reads block for up to 1000 ms; the write timeout is set to 0.
                it.setComPortTimeouts(
                    SerialPort.TIMEOUT_READ_BLOCKING or SerialPort.TIMEOUT_WRITE_BLOCKING,
                    1000, 0
                );

                it.openPort(0)

                // give the port a moment to open before skipping it
                if (!it.isOpen) {
                    Thread.sleep(100)
                    if (!it.isOpen) {
                        return@forEach
                    }
                }
                // Sends a single carriage return byte before the port is handed to the caller.
                it.writeBytes("\r".toByteArray(Charsets.US_ASCII), 1)
                return it
            }
        }
        return null
    }
    override fun onDock() {
        // Runs validation when the view is shown without marking the fields, so an empty file
        // field does not show an error at once.
        model.validate(decorateErrors = false)
    }

}
