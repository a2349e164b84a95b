/*
 * Encodes and decodes the summary that peek returns for one queue as a Thrift struct of four
 * fields. The case class writes its fields through KestrelStruct.writeField, which writes nothing
 * for a None, so an empty headItem travels as an absent field 1. The decoder reads fields in any
 * order until STOP, keeps the default for each missing field, and skips unknown ids and known ids
 * that arrive with another type. The ids and types in the descriptors are what both sides must
 * agree on.
 */
package net.mimebex.kestrel.thrift

import java.nio.ByteBuffer
import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._

/**
 * What peek tells of a queue: the data at its head (None when it is empty), how many items wait and
 * their data bytes, and how many items are open.
 */
object QueueInfo extends ThriftStructCodec[QueueInfo] {
  val STRUCT_DESC = new TStruct("QueueInfo")
  val HEADITEM_FIELD_DESC = new TField("headItem", TType.STRING, 1)
  val ITEMS_FIELD_DESC = new TField("items", TType.I64, 2)
  val BYTES_FIELD_DESC = new TField("bytes", TType.I64, 3)
  /**
   * openTransactions is I32, unlike the two I64 counts, and the decoder matches on I32, so
   * changing the type on one side alone makes the other side skip the field and read 0.
   */
  val OPENTRANSACTIONS_FIELD_DESC = new TField("openTransactions", TType.I32, 4)

  // Fields absent from the input keep their defaults: headItem None and the counts 0.
  val decoder = (_iprot: TProtocol) => {
    var _field: TField = null
    // Becomes Some only when field 1 arrives as a STRING, so an absent or mistyped field 1 decodes
    // as an empty queue's head.
    var headItem: Option[ByteBuffer] = None
    var items: Long = 0L
    var bytes: Long = 0L
    var openTransactions: Int = 0
    var _done = false

    _iprot.readStructBegin()
    while (!_done) {
      _field = _iprot.readFieldBegin()
      // readFieldBegin returns a STOP field at the struct's end, which is the only way out of this
      // loop.
      if (_field.`type` == TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 1 => { /* headItem */
            _field.`type` match {
              case TType.STRING => {
                headItem = Some(_iprot.readBinary())
              }
              // A field 1 of another type is skipped whole, which keeps the stream lined up on the
              // next field header while headItem stays None.
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case 2 => { /* items */
            _field.`type` match {
              case TType.I64 => {
                items = _iprot.readI64()
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case 3 => { /* bytes */
            _field.`type` match {
              case TType.I64 => {
                bytes = _iprot.readI64()
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case 4 => { /* openTransactions */
            _field.`type` match {
              case TType.I32 => {
                openTransactions = _iprot.readI32()
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          // An unknown id is skipped by its declared type, so a list or struct is consumed
          // entirely, elements included.
          case _ =>
            TProtocolUtil.skip(_iprot, _field.`type`)
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new QueueInfo(
      headItem,
      items,
      bytes,
      openTransactions
    )
  }

  val encoder = (_item: QueueInfo, _oproto: TProtocol) => { _item.write(_oproto) }
}

case class QueueInfo(headItem: Option[ByteBuffer], items: Long, bytes: Long, openTransactions: Int)
    extends KestrelStruct(QueueInfo.STRUCT_DESC) {
  override protected def writeFields(oprot: TProtocol): Unit = {
    // Option(items) and the other counts below are always Some for a primitive, so the counts are
    // written even when they are 0.
    writeField(oprot, QueueInfo.HEADITEM_FIELD_DESC, headItem)(oprot.writeBinary)
    writeField(oprot, QueueInfo.ITEMS_FIELD_DESC, Option(items))(oprot.writeI64)
    writeField(oprot, QueueInfo.BYTES_FIELD_DESC, Option(bytes))(oprot.writeI64)
    writeField(oprot, QueueInfo.OPENTRANSACTIONS_FIELD_DESC, Option(openTransactions))(oprot.writeI32)
  }
}
