/*
 * Relays Shipment objects through one shared, lazily created instance; post() reaches only
 * subscribers already listening, as a PublishSubject replays nothing.
 */
package com.torvibex.dsc.mytrack.events

import com.torvibex.dsc.mytrack.model.Shipment
import rx.Observable
import rx.subjects.PublishSubject

class RxEventBus {

    private val subject: PublishSubject<Shipment> = PublishSubject.create()

    val events: Observable<Shipment>
        get() = subject

    companion object {
        val instance: RxEventBus by lazy { RxEventBus() }
    }

    fun post(shipment: Shipment) {
        subject.onNext(shipment)
    }

}
