/*
 * Reads and writes the flushQueue argument struct, whose only field is queueName with id 1. The
 * decoder loops field by field until STOP. It takes id 1 only when typed as a string and skips all
 * other ids or types. The value is passed to Kestrel.flushQueue_args, while writing is done by the
 * struct itself.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object flushQueue_args extends ThriftStructCodec[Kestrel.flushQueue_args] {
  val STRUCT_DESC = new TStruct("flushQueue_args")
  val QUEUENAME_FIELD_DESC = new TField("queueName", TType.STRING, 1)
  
  val decoder = { (_iprot: TProtocol) =>
    var _field: TField = null
    var queueName: String = null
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
                queueName = _iprot.readString()
              }
              // A field 1 with the wrong type, e.g. an i32, is skipped rather than failing,
              // leaving queueName null.
              case _ => TProtocolUtil.skip(_iprot, _field.`type`)
            }
          }
          case _ =>
            TProtocolUtil.skip(_iprot, _field.`type`)
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new Kestrel.flushQueue_args(
      queueName
    )
  }
  
  val encoder: (Kestrel.flushQueue_args, TProtocol) => Unit = { (_item: Kestrel.flushQueue_args, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    queueName: String
  ): Kestrel.flushQueue_args =
    new Kestrel.flushQueue_args(
      queueName
    )

  def unapply(_item: Kestrel.flushQueue_args): Option[String] = {
    if (_item == null) {
      None
    } else {
      Some((_item.queueName))
    }
  }
}
