/*
 * Converts BlockaRepoConfig objects to and from JSON objects, passing each value to an adapter
 * obtained from the Moshi instance. fromJson records in a bit mask which defaulted parameters were
 * read. It then calls the primary constructor if all were read, or else a defaults constructor
 * found by reflection that receives the mask. toJson writes all five keys in a fixed order.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class BlockaRepoConfigJsonAdapter(moshi: Moshi) : JsonAdapter<BlockaRepoConfig>() {
  /**
   * The position of each key here is what selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "forBuild",
      "supportedLanguages", "payload", "lastRefresh")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.javaObjectType,
      emptySet(), "name")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "supportedLanguages")

  private val nullableBlockaRepoPayloadAdapter: JsonAdapter<BlockaRepoPayload?> =
      moshi.adapter(BlockaRepoPayload::class.java, emptySet(), "payload")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "lastRefresh")

  @Volatile
  private var constructorRef: Constructor<BlockaRepoConfig>? = null

  /**
   * Capacity 38 is the exact length of the result: 21 prefix characters, the 16-character class
   * name and the closing parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("BlockaRepoConfig").append(')')
  }

  override fun fromJson(reader: JsonReader): BlockaRepoConfig {
    var name: String? = null
    var forBuild: String? = null
    var supportedLanguages: List<String>? = null
    var payload: BlockaRepoPayload? = null
    var lastRefresh: Long? = 0L
    // Every bit starts set and reading parameter i clears bit i, so a bit still set for a
    // defaulted parameter means its declared default is used.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated known key overwrites the earlier value, while unknown keys are skipped together
      // with their values so reading resumes at the next key.
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        1 -> forBuild = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("forBuild",
            "forBuild", reader)
        2 -> {
          supportedLanguages = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          payload = nullableBlockaRepoPayloadAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          lastRefresh = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("lastRefresh", "lastRefresh", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe3 is -1 with bits 2, 3 and 4 cleared, so all three defaulted properties were
    // present; if only supportedLanguages was read, mask0 is 0xfffffffb and the defaults path runs
    // instead.
    if (mask0 == 0xffffffe3.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return BlockaRepoConfig(
          name = name ?: throw Util.missingProperty("name", "name", reader),
          forBuild = forBuild ?: throw Util.missingProperty("forBuild", "forBuild", reader),
          supportedLanguages = supportedLanguages,
          payload = payload,
          lastRefresh = lastRefresh!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST") val localConstructor: Constructor<BlockaRepoConfig> =
          this.constructorRef ?: BlockaRepoConfig::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, List::class.java, BlockaRepoPayload::class.java,
          Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // Set bits in the mask make the constructor use declared defaults, and null fills the marker
      // parameter; the 0L placeholder for lastRefresh is not used when its bit is set.
      return localConstructor.newInstance(
          name ?: throw Util.missingProperty("name", "name", reader),
          forBuild ?: throw Util.missingProperty("forBuild", "forBuild", reader),
          supportedLanguages,
          payload,
          lastRefresh,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws rather than writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: BlockaRepoConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("forBuild")
    stringAdapter.toJson(writer, value_.forBuild)
    writer.name("supportedLanguages")
    nullableListOfStringAdapter.toJson(writer, value_.supportedLanguages)
    writer.name("payload")
    nullableBlockaRepoPayloadAdapter.toJson(writer, value_.payload)
    writer.name("lastRefresh")
    longAdapter.toJson(writer, value_.lastRefresh)
    writer.endObject()
  }
}
