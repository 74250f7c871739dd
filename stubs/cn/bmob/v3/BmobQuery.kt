// Stand-in for the Bmob SDK and cloud (no Bmob here).
package cn.bmob.v3

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import cn.bmob.v3.listener.QueryListener
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.ParameterizedType

class BmobQuery<T> {
    private val conds = ArrayList<(JsonObject) -> Boolean>()
    private var orderKeys = ""
    private var limit = 10
    private var skip = 0

    fun addWhereEqualTo(key: String, value: Any?) = where { eq(it[key], value) }
    fun addWhereNotEqualTo(key: String, value: Any?) = where { !eq(it[key], value) }
    fun addWhereContains(key: String, value: String) = where { prim(it[key])?.asString?.contains(value) == true }
    fun addWhereContainedIn(key: String, values: Collection<*>) = where { r -> values.any { eq(r[key], it) } }
    fun or(queries: List<BmobQuery<T>>) = where { r -> queries.any { q -> q.conds.all { it(r) } } }
    fun order(keys: String) = apply { orderKeys = keys }
    fun setLimit(n: Int) = apply { limit = n }
    fun setSkip(n: Int) = apply { skip = n }

    /**
     * Unlike the Bmob SDK, which queries the cloud and answers later, this stub filters its
     * in-memory rows and calls the listener before returning.
     */
    fun findObjects(listener: FindListener<T>) {
        val c = typeOf(listener)
        val rows = Bmob.rows(c.simpleName).filter { r -> conds.all { it(r) } }.sortedWith(comparator()).drop(skip)
        listener.done(rows.take(limit).map { Bmob.gson.fromJson(it, c) }, null)
    }

    fun getObject(id: String, listener: QueryListener<T>) {
        val c = typeOf(listener)
        val row = Bmob.rows(c.simpleName).find { eq(it["objectId"], id) }
        if (row == null) listener.done(null, BmobException("object not found"))
        else listener.done(Bmob.gson.fromJson(row, c), null)
    }

    private fun where(c: (JsonObject) -> Boolean) = apply { conds += c }

    // A missing field equals nothing.
    private fun eq(e: JsonElement?, v: Any?) = e != null && !e.isJsonNull && e == Bmob.gson.toJsonTree(v)

    // Missing fields first; numbers by value, else by text.
    private fun comparator() = orderKeys.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { k ->
            val key = k.removePrefix("-")
            val c = Comparator<JsonObject> { a, b -> cmp(a[key], b[key]) }
            if (k.startsWith("-")) c.reversed() else c
        }.fold(Comparator<JsonObject> { _, _ -> 0 }) { acc, c -> acc.then(c) }

    private fun cmp(a: JsonElement?, b: JsonElement?): Int {
        val x = prim(a)
        val y = prim(b)
        return if (x == null || y == null) compareValues(x != null, y != null)
        else if (x.isNumber && y.isNumber) x.asDouble.compareTo(y.asDouble) else x.asString.compareTo(y.asString)
    }

    private fun prim(e: JsonElement?) = e?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

    // T comes from the listener's type argument: object : FindListener<Artist>()
    @Suppress("UNCHECKED_CAST")
    private fun typeOf(listener: Any) =
        (listener.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
}
