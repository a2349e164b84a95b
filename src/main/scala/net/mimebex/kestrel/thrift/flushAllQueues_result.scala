/*
 * Codec for the empty result struct returned by flushAllQueues. The decoder must still consume
 * every field up to STOP, skipping each by its wire type, so the protocol is left positioned just
 * after the struct. It then builds an empty Kestrel.flushAllQueues_result, and encoding hands the
 * item to its write method.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object flushAllQueues_result extends ThriftStructCodec[Kestrel.flushAllQueues_result] {
  val STRUCT_DESC = new TStruct("flushAllQueues_result")
  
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
            // Skipping by type reads past nested structs, lists and maps as a whole.
            TProtocolUtil.skip(_iprot, _field.`type`)
        }
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new Kestrel.flushAllQueues_result(
      
    )
  }
  
  val encoder: (Kestrel.flushAllQueues_result, TProtocol) => Unit = { (_item: Kestrel.flushAllQueues_result, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    
  ): Kestrel.flushAllQueues_result =
    new Kestrel.flushAllQueues_result(
      
    )

  def unapply(_item: Kestrel.flushAllQueues_result): Boolean = {
    if (_item == null) {
      false
    } else {
      true
    }
  }
}
