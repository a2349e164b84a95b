/*
 * Serializes the empty argument struct of getVersion. The decoder opens the struct, skips every
 * field until a STOP header, closes it and returns a new Kestrel.getVersion_args, so extra fields
 * are tolerated. The encoder delegates to the struct's write, and apply takes no arguments.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._


object getVersion_args extends ThriftStructCodec[Kestrel.getVersion_args] {
  val STRUCT_DESC = new TStruct("getVersion_args")
  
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
    new Kestrel.getVersion_args(
      
    )
  }
  
  val encoder: (Kestrel.getVersion_args, TProtocol) => Unit = { (_item: Kestrel.getVersion_args, _oproto: TProtocol) => _item.write(_oproto) }
  
  def apply(
    
  ): Kestrel.getVersion_args =
    new Kestrel.getVersion_args(
      
    )

  /**
   * Any non-null instance matches and null does not, since there is no field to return.
   */
  def unapply(_item: Kestrel.getVersion_args): Boolean = {
    if (_item == null) {
      false
    } else {
      true
    }
  }
}
