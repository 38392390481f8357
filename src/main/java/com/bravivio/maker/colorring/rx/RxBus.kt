package com.bravivio.maker.colorring.rx

import com.bravivio.maker.colorring.helper.Logger

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object RxBus {
  private const val TAG = "RxBus"

  /**
   * toSerialized lets send() be called from several threads. PublishSubject only delivers events
   * sent after a subscriber has joined.
   */
  val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()
  private val compositeSubscriptionMap by lazy { HashMap<Any, CompositeDisposable>() }

  // Object Send
  fun send(event: Any) {
    bus.onNext(event)
  }

  // <reified> : 런타임시 타입 소거(type erasure)를 하지 않음
  // Event class <ClassName>::class.java가 필요하지만 필요한 부분을 추상화시켜 제네릭으로 처리
  private inline fun <reified T> listen(): Observable<T> {
    // ofType drops events whose class is not T or a subtype of it.
    return bus.ofType(T::class.java)
  }

  // unsubscribe
  fun unregister(subscriber: Any) {
    // An unknown subscriber is ignored. clear() disposes every subscription held for it, then the
    // map entry is dropped.
    val compositeDisposable = compositeSubscriptionMap[subscriber]
    compositeDisposable?.let {
      Logger.d(TAG, "compositeSubscription : $compositeDisposable")
      compositeDisposable.clear()
      compositeSubscriptionMap.remove(subscriber)
    }
  }

  // subscribe
  internal fun register(subscriber: Any, disposable: Disposable) {
    // CompositeDisposable을 이용해 disposable(observable)을 관리
    // unregister()에서 관리중인 Observable들을 한번에 clear()함으로 unsubscribe
    val compositeDisposable = compositeSubscriptionMap[subscriber] ?: CompositeDisposable()
    // All disposables registered under the same subscriber share one container and are released
    // together by unregister().
    compositeDisposable.add(disposable)
    compositeSubscriptionMap[subscriber] = compositeDisposable
  }
}

// Disposable Observable class에 subscriber를 등록하는 Extension
internal fun Disposable.registerInBus(subscriber: Any) {
  // Keeps this subscription alive until RxBus.unregister(subscriber) is called with the same
  // object.
  RxBus.register(subscriber, this)
}
