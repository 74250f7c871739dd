/*
 * Turns Bmob's listener-based queries into suspending calls. Each call resumes its coroutine once,
 * from the listener's done callback, with either the result or the BmobException that was
 * reported.
 */
package unnamed

import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.QueryListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

// Reified so each listener carries the concrete row class the query reads T from.
suspend inline fun <reified T> BmobQuery<T>.awaitFindObjects(): List<T> = suspendCoroutine { c ->
    findObjects(object : FindListener<T>() {
        // A null list without an error resumes as an empty list, so callers never get null.
        override fun done(list: List<T>?, e: BmobException?) =
            if (e != null) c.resumeWithException(e) else c.resume(list.orEmpty())
    })
}

suspend inline fun <reified T> BmobQuery<T>.awaitGetObject(id: String): T? = suspendCoroutine { c ->
    getObject(id, object : QueryListener<T>() {
        // A null row without an error resumes with null.
        override fun done(t: T?, e: BmobException?) = if (e != null) c.resumeWithException(e) else c.resume(t)
    })
}
