/*
 * Reads and writes the Thrift reply struct that carries an optional string in field 0. The decoder
 * walks the incoming fields until STOP and keeps the string only when field 0 arrives with STRING
 * type, then builds the case class from what it found. The encoder hands the value back to the
 * case class, whose writeFields emits field 0 through the shared writeField helper with
 * oprot.writeString.
 */
package net.mimebex.kestrel.thrift

object getVersion_result extends com.twitter.scrooge.ThriftStructCodec[getVersion_result] {
  val STRUCT_DESC = new org.apache.thrift.protocol.TStruct("getVersion_result")
  val SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRING, 0)

  val decoder: (org.apache.thrift.protocol.TProtocol => getVersion_result) = { iprot: org.apache.thrift.protocol.TProtocol =>
    // This stays None if field 0 never arrives or arrives with another wire type, and a repeated
    // field 0 overwrites the earlier value.
    var success: _root_.scala.Option[String] = _root_.scala.None

    var _done = false
    iprot.readStructBegin()
    while (!_done) {
      val _field = iprot.readFieldBegin()
      if (_field.`type` == org.apache.thrift.protocol.TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 0 => { /* success */
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRING => {
                success = _root_.scala.Some(iprot.readString())
              }
              case _ => {
                org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
              }
            }
          }
          case _ => {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
          }
        }
        iprot.readFieldEnd()
      }
    }
    iprot.readStructEnd()

    new getVersion_result(
      success
    )
  }

  val encoder: (getVersion_result, org.apache.thrift.protocol.TProtocol) => Unit = { (_item: getVersion_result, _oprot: org.apache.thrift.protocol.TProtocol) =>
    _item.write(_oprot)
  }
}

case class getVersion_result(success: Option[String]) extends KestrelStruct(getVersion_result.STRUCT_DESC) {
  override protected def writeFields(oprot: org.apache.thrift.protocol.TProtocol): Unit =
    writeField(oprot, getVersion_result.SUCCESS_FIELD_DESC, success)(oprot.writeString)
}
