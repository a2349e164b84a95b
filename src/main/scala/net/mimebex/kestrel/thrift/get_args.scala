/*
 * Encodes and decodes the four-field request for fetching items: the queue name as string field 1,
 * and maxItems (2), timeoutMsec (3) and autoAbortMsec (4) as 32-bit integers. The decoder reads
 * fields in whatever order they arrive until STOP. It skips unknown ids and any known id sent with
 * the wrong wire type, then builds the case class. Writing goes through the case class, which
 * wraps each value in Option before handing it to writeField.
 */
package net.mimebex.kestrel.thrift

object get_args extends com.twitter.scrooge.ThriftStructCodec[get_args] {
  val STRUCT_DESC = new org.apache.thrift.protocol.TStruct("get_args")
  val QUEUENAME_FIELD_DESC = new org.apache.thrift.protocol.TField("queueName", org.apache.thrift.protocol.TType.STRING, 1)
  val MAXITEMS_FIELD_DESC = new org.apache.thrift.protocol.TField("maxItems", org.apache.thrift.protocol.TType.I32, 2)
  val TIMEOUTMSEC_FIELD_DESC = new org.apache.thrift.protocol.TField("timeoutMsec", org.apache.thrift.protocol.TType.I32, 3)
  val AUTOABORTMSEC_FIELD_DESC = new org.apache.thrift.protocol.TField("autoAbortMsec", org.apache.thrift.protocol.TType.I32, 4)

  val decoder: (org.apache.thrift.protocol.TProtocol => get_args) = { iprot: org.apache.thrift.protocol.TProtocol =>
    // A missing or mistyped field leaves its starting value here: null for the queue name and 0
    // for each integer. A decoded 0 therefore cannot be told apart from an absent field.
    var queueName: String = null
    var maxItems: Int = 0
    var timeoutMsec: Int = 0
    var autoAbortMsec: Int = 0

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
          case 2 => { /* maxItems */
            _field.`type` match {
              case org.apache.thrift.protocol.TType.I32 => {
                maxItems = iprot.readI32()
              }
              case _ => {
                org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
              }
            }
          }
          case 3 => { /* timeoutMsec */
            _field.`type` match {
              case org.apache.thrift.protocol.TType.I32 => {
                timeoutMsec = iprot.readI32()
              }
              case _ => {
                org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
              }
            }
          }
          case 4 => { /* autoAbortMsec */
            _field.`type` match {
              case org.apache.thrift.protocol.TType.I32 => {
                autoAbortMsec = iprot.readI32()
              }
              case _ => {
                org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
              }
            }
          }
          // Skipping consumes the field's whole value, nested contents included, so the next
          // readFieldBegin starts at the following field header.
          case _ => {
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, _field.`type`)
          }
        }
        iprot.readFieldEnd()
      }
    }
    iprot.readStructEnd()

    new get_args(
      queueName,
      maxItems,
      timeoutMsec,
      autoAbortMsec
    )
  }

  val encoder: (get_args, org.apache.thrift.protocol.TProtocol) => Unit = { (_item: get_args, _oprot: org.apache.thrift.protocol.TProtocol) =>
    _item.write(_oprot)
  }
}

/**
 * timeoutMsec and autoAbortMsec default to 0 when built in code, matching what the decoder yields
 * when those fields are absent.
 */
case class get_args(queueName: String, maxItems: Int, timeoutMsec: Int = 0, autoAbortMsec: Int = 0)
    extends KestrelStruct(get_args.STRUCT_DESC) {
  override protected def writeFields(oprot: org.apache.thrift.protocol.TProtocol): Unit = {
    // Option(null) is None, so a null queue name reaches writeField as None. The integer fields
    // below are always wrapped as Some, even when their value is 0.
    writeField(oprot, get_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
    writeField(oprot, get_args.MAXITEMS_FIELD_DESC, Option(maxItems))(oprot.writeI32)
    writeField(oprot, get_args.TIMEOUTMSEC_FIELD_DESC, Option(timeoutMsec))(oprot.writeI32)
    writeField(oprot, get_args.AUTOABORTMSEC_FIELD_DESC, Option(autoAbortMsec))(oprot.writeI32)
  }
}
