/*
 * Decodes and encodes the deleteQueue result struct, which carries no fields. The decoder reads
 * until STOP and skips every field it sees, so unknown fields from a peer are consumed without
 * error. It then returns an empty Kestrel.deleteQueue_result, and writing is left to the struct's
 * write method.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object deleteQueue_result extends ThriftStructCodec[Kestrel.deleteQueue_result] {
  val STRUCT_DESC = new TStruct("deleteQueue_result")
  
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
        _iprot.readFieldEnd()
      }
    }
    _iprot.readStructEnd()
    new Kestrel.deleteQueue_result(
      
    )
  }
  
  val encoder: (Kestrel.deleteQueue_result, TProtocol) => Unit = { (_item: Kestrel.deleteQueue_result, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    
  ): Kestrel.deleteQueue_result =
    new Kestrel.deleteQueue_result(
      
    )

  /**
   * Returns false only for null, since there is no field to extract.
   */
  def unapply(_item: Kestrel.deleteQueue_result): Boolean = {
    if (_item == null) {
      false
    } else {
      true
    }
  }
}
