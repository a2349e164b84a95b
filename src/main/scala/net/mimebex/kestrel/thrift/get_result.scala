/*
 * Encodes and decodes the reply to a fetch: an optional list of Item structs in field 0. The
 * decoder reads the list header for its length, decodes that many elements with Item.decoder and
 * wraps the result in Some. Writing reverses this: it emits a STRUCT-typed list header with the
 * sequence size, then each item's own write, then the list end.
 */
package net.mimebex.kestrel.thrift

object get_result extends com.twitter.scrooge.ThriftStructCodec[get_result] {
  val STRUCT_DESC = new org.apache.thrift.protocol.TStruct("get_result")
  val SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", org.apache.thrift.protocol.TType.LIST, 0)

  val decoder: (org.apache.thrift.protocol.TProtocol => get_result) = { iprot: org.apache.thrift.protocol.TProtocol =>
    // This is None when field 0 is absent or not a LIST. An empty list on the wire gives Some of
    // an empty sequence, not None.
    var success: _root_.scala.Option[Seq[Item]] = _root_.scala.None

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
              case org.apache.thrift.protocol.TType.LIST => {
                success = _root_.scala.Some({
                  val _list = iprot.readListBegin()
                  // The buffer is sized from the header's count. For a header of 3 the loop runs
                  // with _i at 0, 1 and 2 and calls Item.decoder three times before readListEnd.
                  val _rv = new _root_.scala.collection.mutable.ArrayBuffer[Item](_list.size)
                  var _i = 0
                  while (_i < _list.size) {
                    _rv += {
                      Item.decoder(iprot)
                    }
                    _i += 1
                  }
                  iprot.readListEnd()
                  _rv.toSeq
                })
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

    new get_result(
      success
    )
  }

  val encoder: (get_result, org.apache.thrift.protocol.TProtocol) => Unit = { (_item: get_result, _oprot: org.apache.thrift.protocol.TProtocol) =>
    _item.write(_oprot)
  }
}

case class get_result(success: Option[Seq[Item]]) extends KestrelStruct(get_result.STRUCT_DESC) {
  override protected def writeFields(oprot: org.apache.thrift.protocol.TProtocol): Unit =
    writeField(oprot, get_result.SUCCESS_FIELD_DESC, success) { items =>
      oprot.writeListBegin(new org.apache.thrift.protocol.TList(org.apache.thrift.protocol.TType.STRUCT, items.size))
      items.foreach(_.write(oprot))
      oprot.writeListEnd()
    }
}
