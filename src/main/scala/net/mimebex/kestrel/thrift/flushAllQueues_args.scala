/*
 * Serializes the empty argument struct for flushAllQueues on a Thrift protocol. Decoding walks
 * fields until STOP and skips each one by its type, so any field sent is read past and dropped. It
 * then returns a new empty struct, and encoding calls the struct's own write.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object flushAllQueues_args extends ThriftStructCodec[Kestrel.flushAllQueues_args] {
  val STRUCT_DESC = new TStruct("flushAllQueues_args")
  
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
    new Kestrel.flushAllQueues_args(
      
    )
  }
  
  val encoder: (Kestrel.flushAllQueues_args, TProtocol) => Unit = { (_item: Kestrel.flushAllQueues_args, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    
  ): Kestrel.flushAllQueues_args =
    new Kestrel.flushAllQueues_args(
      
    )

  /**
   * Matches any non-null instance; with no fields, the Boolean says only whether there was a
   * struct.
   */
  def unapply(_item: Kestrel.flushAllQueues_args): Boolean = {
    if (_item == null) {
      false
    } else {
      true
    }
  }
}
