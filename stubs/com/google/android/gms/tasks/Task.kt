// Stand-in for the Play services Task that Firebase Remote Config's fetch returns: only the members
// this app calls. The work is done before the Task is handed out, so listeners run at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val isSuccessful: Boolean, val exception: Exception? = null) {

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
