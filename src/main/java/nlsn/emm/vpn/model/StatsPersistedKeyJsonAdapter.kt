/*
 * Converts StatsPersistedKey to and from a JSON object holding host and uid strings. Both fields
 * share one Moshi String adapter because they have the same type. Reading matches names by their
 * index in options and skips unknown names. It throws if either field is absent or null, and a
 * duplicated name keeps its last value. Writing always emits host then uid and rejects a null key.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StatsPersistedKeyJsonAdapter(moshi: Moshi) : JsonAdapter<StatsPersistedKey>() {
  private val options: JsonReader.Options = JsonReader.Options.of("host", "uid")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "host")

  override fun toString(): String = "GeneratedJsonAdapter(${"StatsPersistedKey"})"

  override fun fromJson(reader: JsonReader): StatsPersistedKey {
    var host: String? = null
    var uid: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> host = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("host", "host", reader)
        1 -> uid = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("uid", "uid", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The closing brace is consumed before the required fields are checked, so the reader has
    // already passed this object when a missing-property error is thrown.
    reader.endObject()
    return StatsPersistedKey(
        host = host ?: throw Util.missingProperty("host", "host", reader),
        uid = uid ?: throw Util.missingProperty("uid", "uid", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: StatsPersistedKey?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("host")
    stringAdapter.toJson(writer, value_.host)
    writer.name("uid")
    stringAdapter.toJson(writer, value_.uid)
    writer.endObject()
  }
}
