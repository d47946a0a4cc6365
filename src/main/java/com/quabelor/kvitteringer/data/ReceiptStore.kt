/*
 * Keeps the app's receipts as a JSON array in one file under the app's files directory and
 * publishes them through a StateFlow for readers. init loads that file once, and later calls
 * return at once. save, delete and markNotified each pass a list transform to mutate, which runs
 * on the IO dispatcher under this object's lock. It applies the transform, sorts by purchase date
 * with the newest first, writes the result to disk, and only then publishes it. init must run
 * before any write, because mutate uses the file that init sets.
 */
package com.quabelor.kvitteringer.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

/**
 * Central storage: all receipts in private app storage.
 */
object ReceiptStore {
    private val _receipts = MutableStateFlow<List<Receipt>>(emptyList())
    /**
     * Exposed read-only; only init and mutate assign the value.
     */
    val receipts: StateFlow<List<Receipt>> = _receipts

    private lateinit var file: File
    lateinit var dir: File
        private set

    @Synchronized
    fun init(context: Context) {
        // Repeat calls return here, so a later Context never reloads or replaces the list;
        // @Synchronized stops two first calls from both loading.
        if (::file.isInitialized) return
        dir = File(context.filesDir, "receipts").apply { mkdirs() }
        file = File(context.filesDir, "receipts.json")
        // A missing or unreadable file leaves the list empty; an unreadable one is moved aside to
        // receipts.json.bad, so the next save does not write over the receipts in it.
        _receipts.value = runCatching { decode(file.readText()) }.getOrElse {
            file.renameTo(File(context.filesDir, "receipts.json.bad"))
            emptyList()
        }
    }

    /**
     * Reads the current snapshot without locking and returns null when no receipt has this id.
     */
    fun get(id: String): Receipt? = _receipts.value.find { it.id == id }

    /**
     * Any receipt with the same id is dropped first, so this both inserts and replaces: with ids a
     * and b, saving a changed b gives a and the new b before sorting.
     */
    suspend fun save(r: Receipt) = mutate { it.filterNot { x -> x.id == r.id } + r }

    /** Remove the receipt including document, image, and label photo from storage. */
    suspend fun delete(r: Receipt) {
        // The list is rewritten before the files go, so a file that fails to delete still leaves
        // the receipt out of the list.
        mutate { it.filterNot { x -> x.id == r.id } }
        withContext(Dispatchers.IO) {
            // Absent paths are skipped, and the Boolean results of File.delete are ignored.
            listOfNotNull(r.imagePath, r.documentPath, r.labelImagePath).forEach {
                File(it).delete()
            }
        }
    }

    /** Mark reminders as seen so they are not repeated. */
    suspend fun markNotified(id: String, keys: Set<String>) {
        // Keys are added by set union, so marking a key twice changes nothing; an unknown id
        // leaves the list unchanged but the file is still rewritten.
        mutate { list -> list.map { if (it.id == id) it.copy(notified = it.notified + keys) else it } }
    }

    private suspend fun mutate(change: (List<Receipt>) -> List<Receipt>) =
        withContext(Dispatchers.IO) {
            // Uses the same lock as init, so two concurrent mutations never both start from the
            // same old list.
            synchronized(this@ReceiptStore) {
                // Sort here, on the background thread.
                val updated = change(_receipts.value).sortedByDescending { it.purchaseDate }
                val tmp = File(file.parentFile, "receipts.json.tmp")
                tmp.writeText(encode(updated))
                // If the rename fails, the temp file's text is copied over the main file and the
                // temp file is removed.
                if (!tmp.renameTo(file)) {
                    file.writeText(tmp.readText())
                    tmp.delete()
                }
                // Set only after the write, so if writing throws, the flow keeps the old list and
                // the exception reaches the caller.
                _receipts.value = updated
            }
        }

    private fun encode(list: List<Receipt>): String {
        val arr = JSONArray()
        for (r in list) {
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("store", r.store)
                put("product", r.product)
                put("purchaseDate", r.purchaseDate.toString())
                // Null optional fields are left out rather than written as null, and decode reads
                // a missing key back as null.
                r.price?.let { put("price", it) }
                r.imagePath?.let { put("imagePath", it) }
                r.documentPath?.let { put("documentPath", it) }
                put("returnDays", r.returnDays)
                put("warrantyMonths", r.warrantyMonths)
                put("longLife", r.longLife)
                put("model", r.model)
                put("serial", r.serial)
                r.labelImagePath?.let { put("labelImagePath", it) }
                put("note", r.note)
                put("ocrText", r.ocrText)
                put("notified", JSONArray(r.notified.toList()))
                put("createdAt", r.createdAt)
            })
        }
        return arr.toString()
    }

    private fun decode(json: String): List<Receipt> {
        val arr = JSONArray(json)
        val out = mutableListOf<Receipt>()
        for (i in 0 until arr.length()) {
            // A non-object element is skipped, but it still counts in arr.length(), so it also
            // triggers the .bad copy below.
            val o = arr.optJSONObject(i) ?: continue
            val notifiedArr = o.optJSONArray("notified")
            // A missing id or purchaseDate, an unparsable date or a non-numeric price throws here
            // and drops only that entry.
            runCatching {
                Receipt(
                    id = o.getString("id"),
                    store = o.optString("store"),
                    product = o.optString("product"),
                    purchaseDate = LocalDate.parse(o.getString("purchaseDate")),
                    price = if (o.has("price")) o.getDouble("price") else null,
                    imagePath = o.optString("imagePath").ifEmpty { null },
                    documentPath = o.optString("documentPath").ifEmpty { null },
                    returnDays = o.optInt("returnDays", 30),
                    warrantyMonths = o.optInt("warrantyMonths", 0),
                    longLife = o.optBoolean("longLife"),
                    model = o.optString("model"),
                    serial = o.optString("serial"),
                    labelImagePath = o.optString("labelImagePath").ifEmpty { null },
                    note = o.optString("note"),
                    ocrText = o.optString("ocrText"),
                    notified = (0 until (notifiedArr?.length() ?: 0))
                        .map { notifiedArr!!.getString(it) }.toSet(),
                    createdAt = o.optLong("createdAt"),
                )
            }.onSuccess(out::add)
        }
        // An entry that fails to parse is left out; the file as read is kept as receipts.json.bad,
        // so the next save does not lose it.
        if (out.size < arr.length()) file.copyTo(File(file.parentFile, "receipts.json.bad"), overwrite = true)
        // Uses the same order as mutate, so the first list published matches later ones.
        return out.sortedByDescending { it.purchaseDate }
    }
}
