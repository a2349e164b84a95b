/*
 * Encodes and decodes the single-field request that names a queue, carried as string field 1. The
 * decoder loops over incoming fields until STOP, takes field 1 only when it is typed STRING and
 * skips everything else. The case class writes the name back through writeField.
 */
package net.mimebex.kestrel.thrift

object peek_args extends com.twitter.scrooge.ThriftStructCodec[peek_args] {
  val STRUCT_DESC = new org.apache.thrift.protocol.TStruct("peek_args")
  val QUEUENAME_FIELD_DESC = new org.apache.thrift.protocol.TField("queueName", org.apache.thrift.protocol.TType.STRING, 1)

  val decoder: (org.apache.thrift.protocol.TProtocol => peek_args) = { iprot: org.apache.thrift.protocol.TProtocol =>
    // This remains null if field 1 is missing or mistyped, and that null is passed straight to the
    // constructor.
    var queueName: String = null

    var _done = false
    iprot.readStructBegin()
    while (!_done) {
      val _field = iprot.readFieldBegin()
      if (_field.`type` == org.apache.thrift.protocol.TType.STOP) {
        _done = true
      } else {
        _field.id match {
          case 1 => { /* queueName */
            _field.`type` match {
              case org.apache.thrift.protocol.TType.STRING => {
                queueName = iprot.readString()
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

    new peek_args(
      queueName
    )
  }

  val encoder: (peek_args, org.apache.thrift.protocol.TProtocol) => Unit = { (_item: peek_args, _oprot: org.apache.thrift.protocol.TProtocol) =>
    _item.write(_oprot)
  }
}

case class peek_args(queueName: String) extends KestrelStruct(peek_args.STRUCT_DESC) {
  override protected def writeFields(oprot: org.apache.thrift.protocol.TProtocol): Unit =
    // Option turns a null name into None before writeField sees it.
    writeField(oprot, peek_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
}
