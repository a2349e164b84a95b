/*
 * Reads and writes the one-field argument struct for deleteQueue over a Thrift protocol. The
 * decoder loops over incoming fields until STOP. It keeps field 1 when it arrives as a string and
 * skips everything else, then builds Kestrel.deleteQueue_args. Encoding is left to the struct's
 * own write, and apply/unapply build and pattern-match it.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object deleteQueue_args extends ThriftStructCodec[Kestrel.deleteQueue_args] {
  val STRUCT_DESC = new TStruct("deleteQueue_args")
  val QUEUENAME_FIELD_DESC = new TField("queueName", TType.STRING, 1)
  
  val decoder = { (_iprot: TProtocol) =>
    var _field: TField = null
    // Stays null if field 1 never arrives or arrives with a non-string type, and the struct is
    // then built with a null queueName.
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
    new Kestrel.deleteQueue_args(
      queueName
    )
  }
  
  val encoder: (Kestrel.deleteQueue_args, TProtocol) => Unit = { (_item: Kestrel.deleteQueue_args, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    queueName: String
  ): Kestrel.deleteQueue_args =
    new Kestrel.deleteQueue_args(
      queueName
    )

  def unapply(_item: Kestrel.deleteQueue_args): Option[String] = {
    if (_item == null) {
      None
    } else {
      Some((_item.queueName))
    }
  }
}
