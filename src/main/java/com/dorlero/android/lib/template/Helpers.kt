/*
 * Adds an RxJava Disposable to a given set and returns it, so collecting fits inside a call chain;
 * addToDisposeBag does the same.
 */
package com.dorlero.android.lib.template

import io.reactivex.disposables.Disposable

fun Disposable.disposeBag(disposables: MutableSet<Disposable>): Disposable {
    disposables.add(this)
    return this
}

@JvmName("addToDisposeBag")
fun disposeBag(disposable: Disposable, disposables: MutableSet<Disposable>): Disposable {
    return disposable.disposeBag(disposables)
}
