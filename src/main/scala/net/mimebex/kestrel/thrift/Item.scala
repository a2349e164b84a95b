package net.mimebex.kestrel.thrift

import java.nio.ByteBuffer
import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._

/**
 * An item that get returns: its data, and the id under which it is open (0 when get removed it for
 * good), which confirm and abort take.
 */
object Item extends ThriftStructCodec[Item] {
  val STRUCT_DESC = new TStruct("Item")
  val DATA_FIELD_DESC = new TField("data", TType.STRING, 1)
  val ID_FIELD_DESC = new TField("id", TType.I64, 2)

  // Fields absent from the input keep their defaults: data null and id 0.
  val decoder = (_iprot: TProtocol) => {
    var _field: TField = null
    var data: ByteBuffer = null
    var id: Long = 0L
    var _done = false

    _iprot.readStructBegin()
    while (!_done) {
      _field = _iprot.readFieldBegin()
      if (_field.`type` == TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 1 => { /* data */
            _field.`type` match {
              case TType.STRING => {
                data = _iprot.readBinary()
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case 2 => { /* id */
            _field.`type` match {
              case TType.I64 => {
                id = _iprot.readI64()
              }
              case _actual_type =>
                TProtocolUtil.skip(_iprot, _actual_type)
            }
          }
          case _ =>
            TProtocolUtil.skip(_iprot, _field.`type`)
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new Item(
      data,
      id
    )
  }

  val encoder = (_item: Item, _oproto: TProtocol) => { _item.write(_oproto) }
}

case class Item(data: ByteBuffer, id: Long) extends KestrelStruct(Item.STRUCT_DESC) {
  override protected def writeFields(oprot: TProtocol): Unit = {
    writeField(oprot, Item.DATA_FIELD_DESC, Option(data))(oprot.writeBinary)
    writeField(oprot, Item.ID_FIELD_DESC, Option(id))(oprot.writeI64)
  }
}
