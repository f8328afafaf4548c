/*
 * Wraps a HudRenderer in an Android View: size changes go to resize, and each draw pulls fresh
 * input for the current wall-clock time.
 */
package com.velmetor.glasses.render

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** View that drives [renderer] on each frame while running.
 */
class HudView(
    context: Context,
    val renderer: HudRenderer,
    private val inputProvider: (nowMs: Long) -> HudRenderer.Input,
) : View(context) {

    private var running = false

    fun start() { running = true; postInvalidateOnAnimation() }
    fun stop() { running = false }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = renderer.resize(w, h)

    /**
     * Re-posting from onDraw yields one frame per display vsync until stop clears running; a
     * queued frame still draws once.
     */
    override fun onDraw(canvas: Canvas) {
        renderer.render(canvas, inputProvider(System.currentTimeMillis()))
        if (running) postInvalidateOnAnimation()
    }
}
