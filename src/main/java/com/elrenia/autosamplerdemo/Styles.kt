/*
 * Defines the loginScreen CSS class, which gives its nodes 15 pixels of padding.
 */
package com.elrenia.autosamplerdemo

import tornadofx.*

class Styles : Stylesheet() {
    companion object {
        val loginScreen by cssclass()
    }

    init {
        loginScreen {
            padding = box(15.px)
        }
    }
}
