/*
 * Converts StatsPersistedEntry to and from a JSON object with lastEncounter and occurrences
 * fields. Reading walks the object's names, matches each against the options table by index, hands
 * the value to a Moshi Long or Int adapter, and skips unknown names. Both fields are required and
 * non-null: a JSON null or an absent field throws, and a repeated name keeps its last value.
 * Writing emits the two fields in fixed order and rejects a null entry.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StatsPersistedEntryJsonAdapter(moshi: Moshi) : JsonAdapter<StatsPersistedEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("lastEncounter", "occurrences")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "lastEncounter")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "occurrences")

  override fun toString(): String = "GeneratedJsonAdapter(${"StatsPersistedEntry"})"

  override fun fromJson(reader: JsonReader): StatsPersistedEntry {
    var lastEncounter: Long? = null
    var occurrences: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the position in options, so 0 means lastEncounter and 1 means
      // occurrences; reordering the options list changes this mapping.
      when (reader.selectName(options)) {
        0 -> lastEncounter = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("lastEncounter", "lastEncounter", reader)
        1 -> occurrences = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("occurrences", "occurrences", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The value is skipped too, so the reader ends up positioned at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return StatsPersistedEntry(
        lastEncounter = lastEncounter ?:
            throw Util.missingProperty("lastEncounter", "lastEncounter", reader),
        occurrences = occurrences ?:
            throw Util.missingProperty("occurrences", "occurrences", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: StatsPersistedEntry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lastEncounter")
    longAdapter.toJson(writer, value_.lastEncounter)
    writer.name("occurrences")
    intAdapter.toJson(writer, value_.occurrences)
    writer.endObject()
  }
}
