// Stand-in for the Bmob SDK and cloud (no Bmob here).
package cn.bmob.v3

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

object Bmob {
    internal val gson = Gson()
    private val tables = HashMap<String, MutableList<JsonObject>>()

    // Empties the store, then loads {"Table": [rows]} from the file named by -Dbmob.seed.
    @JvmStatic
    @Synchronized
    fun initialize(context: Context?, appId: String?) {
        tables.clear()
        val seed = System.getProperty("bmob.seed") ?: return
        JsonParser.parseString(File(seed).readText()).asJsonObject.entrySet()
            .forEach { (k, v) -> tables[k] = v.asJsonArray.mapTo(ArrayList()) { it.asJsonObject } }
    }

    @Synchronized
    internal fun rows(table: String) = tables[table].orEmpty().toList()

    @Synchronized
    internal fun put(table: String, row: JsonObject) {
        val t = tables.getOrPut(table) { ArrayList() }
        // A saved object sets its non-null fields; the row's other columns stay.
        val old = t.find { it["objectId"] == row["objectId"] } ?: JsonObject().also { t += it }
        row.entrySet().forEach { (k, v) -> old.add(k, v) }
    }
}
