@file:JvmName("RxBusKt")

package com.bravivio.maker.colorring.rx

import io.reactivex.disposables.Disposable

// Disposable Observable class에 subscriber를 등록하는 Extension
internal fun Disposable.registerInBus(subscriber: Any) {
    // Keeps this subscription alive until RxBus.unregister(subscriber) is called with the same
    // object.
    RxBus.register(subscriber, this)
}
