/*
 * Converts StatsPersisted to and from a JSON object whose only known field, entries, is an object
 * of name-to-entry pairs. The nested object is handled by the adapter Moshi supplies for
 * Map<String, StatsPersistedEntry>. Unknown top-level names are skipped. A missing or null entries
 * field throws, so an empty map is valid only when written as an explicit {}.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class StatsPersistedJsonAdapter(moshi: Moshi) : JsonAdapter<StatsPersisted>() {
  private val options: JsonReader.Options = JsonReader.Options.of("entries")

  /**
   * Types.newParameterizedType builds the full Map<String, StatsPersistedEntry> type, because a
   * plain Map class would lose the type arguments Moshi needs to choose the key and value
   * adapters.
   */
  private val mapOfStringStatsPersistedEntryAdapter: JsonAdapter<Map<String, StatsPersistedEntry>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      StatsPersistedEntry::class.java), emptySet(), "entries")

  override fun toString(): String = "GeneratedJsonAdapter(${"StatsPersisted"})"

  override fun fromJson(reader: JsonReader): StatsPersisted {
    var entries: Map<String, StatsPersistedEntry>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> entries = mapOfStringStatsPersistedEntryAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("entries", "entries", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return StatsPersisted(
        entries = entries ?: throw Util.missingProperty("entries", "entries", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: StatsPersisted?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("entries")
    mapOfStringStatsPersistedEntryAdapter.toJson(writer, value_.entries)
    writer.endObject()
  }
}
