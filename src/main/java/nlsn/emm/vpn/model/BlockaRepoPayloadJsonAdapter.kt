/*
 * Converts BlockaRepoPayload objects to and from JSON objects with the keys cmd and version.
 * fromJson records in a bit mask whether version was read. If it was, the primary constructor is
 * called; otherwise a defaults constructor found by reflection builds the object with version at
 * its default of null.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BlockaRepoPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<BlockaRepoPayload>() {
  private val options: JsonReader.Options = JsonReader.Options.of("cmd", "version")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.javaObjectType,
      emptySet(), "cmd")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "version")

  /**
   * Looked up on the first read that lacks a version key, then reused.
   */
  @Volatile
  private var constructorRef: Constructor<BlockaRepoPayload>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("BlockaRepoPayload").append(')')
  }

  override fun fromJson(reader: JsonReader): BlockaRepoPayload {
    var cmd: String? = null
    var version: Int? = null
    // All bits start set; reading version clears bit 1, the bit for the only parameter here that
    // has a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // cmd may still be absent until the end of the object, but an explicit JSON null for it is
        // rejected at once.
        0 -> cmd = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cmd", "cmd", reader)
        1 -> {
          version = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with bit 1 cleared; for {"cmd":"x"} alone, mask0 stays -1, so the defaults
    // constructor runs and version becomes null.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return BlockaRepoPayload(
          cmd = cmd ?: throw Util.missingProperty("cmd", "cmd", reader),
          version = version
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<BlockaRepoPayload> =
          this.constructorRef ?: BlockaRepoPayload::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // A missing cmd still throws here, because it has no default.
      return localConstructor.newInstance(
          cmd ?: throw Util.missingProperty("cmd", "cmd", reader),
          version,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: BlockaRepoPayload?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cmd")
    stringAdapter.toJson(writer, value_.cmd)
    writer.name("version")
    nullableIntAdapter.toJson(writer, value_.version)
    writer.endObject()
  }
}
