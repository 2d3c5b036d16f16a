// Stand-in for AppUpdater's UpdateFrom enum (com.github.javiersantos:AppUpdater, served only by JitPack):
// where an update would be looked up. Only the value the app uses.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY
}
