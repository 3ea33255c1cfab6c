// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), not the real library: a
// Task here is already complete when returned, and listeners run at once on the caller's thread.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

class Task<TResult> internal constructor(private val result: TResult?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        if (exception == null) listener.onSuccess(result as TResult)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let(listener::onFailure)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }

    internal fun await(): TResult? = exception?.let { throw ExecutionException(it) } ?: result

    companion object {
        internal fun <T> of(block: () -> T): Task<T> =
            try {
                Task(block(), null)
            } catch (error: Exception) {
                Task(null, error)
            }
    }
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

object Tasks {
    /**
     * Play services' Tasks.await throws IllegalStateException when called on the main thread. This
     * stub has no such check and returns at once on any thread.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <TResult> await(task: Task<TResult>): TResult = task.await() as TResult
}
