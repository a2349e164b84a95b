/*
 * Codec for the flushQueue result, a struct with no fields. Decoding reads each field header until
 * STOP, skips the value by its type and closes the field. It then returns an empty
 * Kestrel.flushQueue_result, and encoding calls the struct's write.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object flushQueue_result extends ThriftStructCodec[Kestrel.flushQueue_result] {
  val STRUCT_DESC = new TStruct("flushQueue_result")
  
  val decoder = { (_iprot: TProtocol) =>
    var _field: TField = null
    var _done = false
  
    _iprot.readStructBegin()
    while (!_done) {
      _field = _iprot.readFieldBegin()
      if (_field.`type` == TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case _ =>
            TProtocolUtil.skip(_iprot, _field.`type`)
        }
        // readFieldEnd pairs with each readFieldBegin so the protocol stays in step before the
        // next header is read.
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new Kestrel.flushQueue_result(
      
    )
  }
  
  val encoder: (Kestrel.flushQueue_result, TProtocol) => Unit = { (_item: Kestrel.flushQueue_result, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    
  ): Kestrel.flushQueue_result =
    new Kestrel.flushQueue_result(
      
    )

  def unapply(_item: Kestrel.flushQueue_result): Boolean = {
    if (_item == null) {
      false
    } else {
      true
    }
  }
}
