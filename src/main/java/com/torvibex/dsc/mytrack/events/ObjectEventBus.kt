/*
 * Relays objects of any type to subscribers of bufferedEvents through one lazily created instance;
 * events posted before subscribing are not replayed.
 */
package com.torvibex.dsc.mytrack.events

import rx.Observable
import rx.subjects.PublishSubject

class ObjectEventBus{

    private val subject: PublishSubject<Any> = PublishSubject.create()

    /**
     * Buffers events that a slow subscriber cannot take yet, rather than failing it.
     */
    val bufferedEvents: Observable<Any>
        get() = subject
                .onBackpressureBuffer()


    companion object {
        val instance: ObjectEventBus by lazy { ObjectEventBus() }
    }

    fun post(event: Any) {
        subject.onNext(event)
    }

}
