package com.dorlero.android.lib.template

import io.reactivex.disposables.Disposable

fun Disposable.disposeBag(disposables: MutableSet<Disposable>): Disposable {
    disposables.add(this)
    return this
}
