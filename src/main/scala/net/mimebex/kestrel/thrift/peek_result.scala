/*
 * Reads and writes the Thrift result of a peek call, whose only field is an optional QueueInfo at
 * id 0. The decoder reads fields until STOP, keeps a struct-typed field 0 and skips everything
 * else. Encoding goes through the case class's write, which passes the success field with its
 * descriptor to the writeField helper.
 */
package net.mimebex.kestrel.thrift

object peek_result extends com.twitter.scrooge.ThriftStructCodec[peek_result] {
  val STRUCT_DESC = new org.apache.thrift.protocol.TStruct("peek_result")
  /**
   * Field 0 holds the returned QueueInfo as a nested struct.
   */
  val SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.STRUCT, 0)

  val decoder: (org.apache.thrift.protocol.TProtocol => peek_result) = { iprot: org.apache.thrift.protocol.TProtocol =>
    // None unless a struct-typed field 0 was read.
    var success: _root_.scala.Option[QueueInfo] = _root_.scala.None

    var _done = false
    iprot.readStructBegin()
    // The loop ends only when a STOP field is read.
    while (!_done) {
      val _field = iprot.readFieldBegin()
      if (_field.`type` == org.apache.thrift.protocol.TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 0 => { /* success */
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRUCT => {
                // QueueInfo.decoder consumes the nested struct through its own STOP and end, so
                // readFieldEnd below applies to the outer struct.
                success = _root_.scala.Some(QueueInfo.decoder(iprot))
              }
              // A field 0 of another wire type is skipped, leaving success as None instead of
              // failing the read.
              case _ => {
                org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
              }
            }
          }
          // Unknown field ids are discarded so that extra fields do not stop decoding.
          case _ => {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
          }
        }
        iprot.readFieldEnd()
      }
    }
    iprot.readStructEnd()

    new peek_result(
      success
    )
  }

  /**
   * Forwards to write, so the codec and the instance share one serialization path.
   */
  val encoder: (peek_result, org.apache.thrift.protocol.TProtocol) => Unit = { (_item: peek_result, _oprot: org.apache.thrift.protocol.TProtocol) =>
    _item.write(_oprot)
  }
}

case class peek_result(success: Option[QueueInfo]) extends KestrelStruct(peek_result.STRUCT_DESC) {
  override protected def writeFields(oprot: org.apache.thrift.protocol.TProtocol): Unit =
    writeField(oprot, peek_result.SUCCESS_FIELD_DESC, success)(_.write(oprot))
}
