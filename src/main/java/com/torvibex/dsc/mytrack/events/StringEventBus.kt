/*
 * Broadcasts event names to current subscribers of events through one lazily created shared
 * instance; later subscribers miss earlier names.
 */
package com.torvibex.dsc.mytrack.events

import rx.Observable
import rx.subjects.PublishSubject

class StringEventBus {

    private val subject = PublishSubject.create<String>()

    val events: Observable<String>
        get() = subject

    companion object {
        val instance: StringEventBus by lazy { StringEventBus() }
    }

    fun post(eventName: String) {
        subject.onNext(eventName)
    }

}
