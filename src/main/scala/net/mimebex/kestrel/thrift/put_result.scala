/*
 * Reads and writes the Thrift result struct for put, which carries only an optional i32 success
 * value under field id 0. The decoder reads until STOP and skips every other field. The encoder
 * and writeFields write that one field with the shared descriptor.
 */
package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStructCodec
import org.apache.thrift.protocol._

object put_result extends ThriftStructCodec[put_result] {
  val STRUCT_DESC = new TStruct("put_result")
  val SUCCESS_FIELD_DESC = new TField("success", TType.I32, 0)

  val decoder = (_iprot: TProtocol) => {
    var _field: TField = null
    // Stays None unless field 0 arrives with type I32; a mistyped field 0 is skipped.
    var success: Option[Int] = None
    var _done = false

    _iprot.readStructBegin()
    while (!_done) {
      _field = _iprot.readFieldBegin()
      if (_field.`type` == TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 0 => { /* success */
            _field.`type` match {
              case TType.I32 => {
                success = Some({
                  _iprot.readI32()
                })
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
    new put_result(
      success
    )
  }

  val encoder = (_item: put_result, _oproto: TProtocol) => { _item.write(_oproto) }
}

case class put_result(success: Option[Int]) extends KestrelStruct(put_result.STRUCT_DESC) {
  override protected def writeFields(oprot: TProtocol): Unit =
    // success goes to writeField as it is, so a None result is passed through unchanged.
    writeField(oprot, put_result.SUCCESS_FIELD_DESC, success)(oprot.writeI32)
}
