/*
 * Converts BlockaRepo objects to and from JSON objects with the keys syntaxVersion, common and
 * buildConfigs. The common object and each element of buildConfigs are decoded by the adapters
 * Moshi supplies for BlockaRepoConfig, so their rules apply here too. Every property is required,
 * so no default bit mask is kept.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BlockaRepoJsonAdapter(moshi: Moshi) : JsonAdapter<BlockaRepo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("syntaxVersion", "common",
      "buildConfigs")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "syntaxVersion")

  private val blockaRepoConfigAdapter: JsonAdapter<BlockaRepoConfig> =
      moshi.adapter(BlockaRepoConfig::class.java, emptySet(), "common")

  private val listOfBlockaRepoConfigAdapter: JsonAdapter<List<BlockaRepoConfig>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, BlockaRepoConfig::class.java),
      emptySet(), "buildConfigs")

  /**
   * Capacity 32 matches the result: 21 prefix characters, 10 for the class name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("BlockaRepo").append(')')
  }

  override fun fromJson(reader: JsonReader): BlockaRepo {
    var syntaxVersion: Int? = null
    var common: BlockaRepoConfig? = null
    var buildConfigs: List<BlockaRepoConfig>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // An explicit JSON null for any of these keys throws an unexpected-null error, and a
      // repeated key keeps only its last value.
      when (reader.selectName(options)) {
        0 -> syntaxVersion = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("syntaxVersion",
            "syntaxVersion", reader)
        1 -> common = blockaRepoConfigAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("common", "common", reader)
        2 -> buildConfigs = listOfBlockaRepoConfigAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("buildConfigs", "buildConfigs", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All three keys must have been seen by now; an absent key throws a missing-property error
    // naming it, raised only after the whole object has been consumed.
    return BlockaRepo(
        syntaxVersion = syntaxVersion ?: throw Util.missingProperty("syntaxVersion", "syntaxVersion",
            reader),
        common = common ?: throw Util.missingProperty("common", "common", reader),
        buildConfigs = buildConfigs ?: throw Util.missingProperty("buildConfigs", "buildConfigs",
            reader)
    )
  }

  /**
   * A null value throws instead of writing JSON null; keys are written in the same order as the
   * options list.
   */
  override fun toJson(writer: JsonWriter, value_: BlockaRepo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("syntaxVersion")
    intAdapter.toJson(writer, value_.syntaxVersion)
    writer.name("common")
    blockaRepoConfigAdapter.toJson(writer, value_.common)
    writer.name("buildConfigs")
    listOfBlockaRepoConfigAdapter.toJson(writer, value_.buildConfigs)
    writer.endObject()
  }
}
