/*
 * Wraps a ByteStringStore builder so a DSL block can set its value field and then produce the
 * finished message.
 */
package unnamed

import com.google.protobuf.ByteString
import com.google.protobuf.kotlin.ProtoDslMarker
import unnamed.ByteStringStoreOuterClass.ByteStringStore

/** DSL wrapper that fills a [ByteStringStore] through its builder. */
@ProtoDslMarker
class ByteStringStoreDsl private constructor(
  private val _builder: ByteStringStore.Builder
) {

  companion object {
    /**
     * The constructor is private, so this is the only way to get a wrapper, and it mutates the
     * passed builder directly.
     */
    fun create(builder: ByteStringStore.Builder) = ByteStringStoreDsl(builder)
  }

  fun build(): ByteStringStore = _builder.build()

  fun setValue(value: ByteString) {
    _builder.setValue(value)
  }
}
