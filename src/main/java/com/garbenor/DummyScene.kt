/*
 * A scene that does nothing: its hooks are empty, and onEnter skips BaseScene's input
 * registration, so it gets no input.
 */
package com.garbenor

class DummyScene(override val engine: GameEngine) : BaseScene() {
    override fun create() {

    }

    override fun reset() {

    }

    override fun onEnter(from: BaseScene) {}

    override fun onExit(to: BaseScene) {}

    override fun update(delta: Float) {

    }

    override fun render() {

    }

    override fun pause() {

    }

    override fun resize(width: Int, height: Int) {

    }
}
