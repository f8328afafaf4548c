package com.velmetor.glasses

/** Opens the demo loop on startup, same HUD code. */
class DemoActivity : MainActivity() {
    /**
     * Always true, so this entry point differs from MainActivity only here.
     */
    override val startInDemo: Boolean get() = true
}
