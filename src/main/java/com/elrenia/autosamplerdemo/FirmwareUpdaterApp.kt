/*
 * Launches a TornadoFX app showing FirmwareUpdaterView, styled by Styles.
 */
package com.elrenia.autosamplerdemo

import tornadofx.*

class FirmwareUpdaterApp : App(FirmwareUpdaterView::class, Styles::class)

fun main(args: Array<String>) {
    launch<FirmwareUpdaterApp>(*args)
}
