// Stand-in for the Bmob SDK and cloud (no Bmob here).
package cn.bmob.v3

import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.SaveListener
import cn.bmob.v3.listener.UpdateListener
import java.util.UUID

open class BmobObject {
    var objectId: String? = null

    fun increment(key: String) {
        val f = generateSequence<Class<*>>(javaClass) { it.superclass }
            .firstNotNullOfOrNull { c -> c.declaredFields.find { it.name == key } } ?: return
        f.isAccessible = true
        val n = f.get(this) as Number? ?: 0
        f.set(this, when (f.type.kotlin) { Long::class -> n.toLong() + 1; Double::class -> n.toDouble() + 1; else -> n.toInt() + 1 })
    }

    private fun store() = Bmob.put(javaClass.simpleName, Bmob.gson.toJsonTree(this).asJsonObject)

    /**
     * Unlike the Bmob SDK, which saves over the network, this stub stores in memory and answers at
     * once.
     */
    fun save(listener: SaveListener<String>?) {
        val id = objectId ?: UUID.randomUUID().toString().take(10)
        objectId = id
        store()
        listener?.done(id, null)
    }

    fun update(listener: UpdateListener?) {
        if (objectId == null) return listener?.done(BmobException("objectId is null")) ?: Unit
        store()
        listener?.done(null)
    }
}
