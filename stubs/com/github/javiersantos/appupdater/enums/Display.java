// Stand-in for AppUpdater's Display enum (com.github.javiersantos:AppUpdater, served only by JitPack):
// how an update would be shown. Only the value the app uses.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    DIALOG
}
