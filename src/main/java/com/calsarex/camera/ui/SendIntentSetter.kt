/*
 * Forwards each SendIntent it receives to the view model's setSendIntent, for use as a callback.
 */
package com.calsarex.camera.ui

import com.calsarex.camera.MainViewModel

internal class SendIntentSetter(private val receiver: MainViewModel) : Function1<SendIntent, Unit> {
    override fun invoke(value: SendIntent) {
        receiver.setSendIntent(value)
    }

}
