/*
 * Reads and writes the Thrift argument struct for a put call: a queue name, a list of binary items
 * and an expiration in milliseconds. The companion's decoder walks the input fields and builds the
 * case class. The encoder hands off to the instance's write. writeFields emits the three fields
 * with the same descriptors the decoder matches on.
 */
package net.mimebex.kestrel.thrift

import java.nio.ByteBuffer
import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._
import scala.collection.mutable.ArrayBuffer

object put_args extends ThriftStructCodec[put_args] {
  val STRUCT_DESC = new TStruct("put_args")
  val QUEUENAME_FIELD_DESC = new TField("queueName", TType.STRING, 1)
  val ITEMS_FIELD_DESC = new TField("items", TType.LIST, 2)
  val EXPIRATIONMSEC_FIELD_DESC = new TField("expirationMsec", TType.I32, 3)

  /**
   * Reads fields until a STOP field, matching each id against 1 to 3. A field whose wire type
   * differs from the expected one is skipped, so the value keeps its default. Absent fields leave
   * queueName and items null and expirationMsec 0.
   */
  val decoder = (_iprot: TProtocol) => {
    var _field: TField = null
    var queueName: String = null
    var items: Seq[ByteBuffer] = null
    var expirationMsec: Int = 0
    var _done = false

    _iprot.readStructBegin()
    while (!_done) {
      _field = _iprot.readFieldBegin()
      if (_field.`type` == TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 1 => { /* queueName */
            _field.`type` match {
              case TType.STRING => {
                queueName = {
                  _iprot.readString()
                }
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case 2 => { /* items */
            _field.`type` match {
              case TType.LIST => {
                items = {
                  // The element count comes from the list header; a header size of 3 gives three
                  // readBinary calls before readListEnd.
                  val _list = _iprot.readListBegin()
                  val _rv = new ArrayBuffer[ByteBuffer]
                  var _i = 0
                  while (_i < _list.size) {
                    _rv += {
                      _iprot.readBinary()
                    }
                    _i += 1
                  }
                  _iprot.readListEnd()
                  _rv.toSeq
                }
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case 3 => { /* expirationMsec */
            _field.`type` match {
              case TType.I32 => {
                expirationMsec = {
                  _iprot.readI32()
                }
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          // Unknown ids are skipped by their wire type, so the reader stays aligned on the next
          // field header.
          case _ =>
            TProtocolUtil.skip(_iprot, _field.`type`)
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new put_args(
      queueName,
      items,
      expirationMsec
    )
  }

  val encoder = (_item: put_args, _oproto: TProtocol) => { _item.write(_oproto) }
}

case class put_args(queueName: String, items: Seq[ByteBuffer], expirationMsec: Int = 0)
    extends KestrelStruct(put_args.STRUCT_DESC) {
  override protected def writeFields(oprot: TProtocol): Unit = {
    // Option(queueName) turns a null queueName into None.
    writeField(oprot, put_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
    writeField(oprot, put_args.ITEMS_FIELD_DESC, Option(items)) { items =>
      // Binary elements are declared under the STRING element type, and the header count is
      // items.size.
      oprot.writeListBegin(new TList(TType.STRING, items.size))
      items.foreach(oprot.writeBinary)
      oprot.writeListEnd()
    }
    // Option around an Int is always Some, so expirationMsec is always passed, 0 included.
    writeField(oprot, put_args.EXPIRATIONMSEC_FIELD_DESC, Option(expirationMsec))(oprot.writeI32)
  }
}
