package net.mimebex.kestrel.thrift

import com.twitter.conversions.time._
import com.twitter.finagle.Server
import com.twitter.finagle.builder.ServerBuilder
import com.twitter.finagle.stats.OstrichStatsReceiver
import com.twitter.finagle.thrift.ThriftServerFramedCodec
import com.twitter.logging.Logger
import com.twitter.scrooge.ThriftStructCodec
import com.twitter.util.Future
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.apache.thrift.protocol._
import scala.collection.Set
import scala.collection.mutable

object Kestrel {
  trait FutureIface {
    def put(queueName: String, items: Seq[ByteBuffer], expirationMsec: Int = 0): Future[Int]
    def get(queueName: String, maxItems: Int, timeoutMsec: Int = 0, autoAbortMsec: Int = 0): Future[Seq[Item]]
  }

  trait Iface {
    def put(queueName: String, items: Seq[ByteBuffer], expirationMsec: Int = 0): Int
    def get(queueName: String, maxItems: Int, timeoutMsec: Int = 0, autoAbortMsec: Int = 0): Seq[Item]
  }

  trait ThriftServer {
    protected val log = Logger.get(getClass)
    /**
     * Clients must encode with the binary protocol. A mismatched protocol fails to decode.
     */
    protected val thriftProtocolFactory: TBinaryProtocol.Factory = new TBinaryProtocol.Factory()
    protected var server: Server = null
    protected def thriftPort: Int
    protected def serverName: String

    /**
     * A framed codec expects each message prefixed by its length. Clients using an unframed
     * transport will not be understood.
     */
    protected def thriftCodec = ThriftServerFramedCodec()

    def start() {
      val thriftImpl = new Kestrel.FinagledService(this, thriftProtocolFactory)
      // An address built from the port alone binds every local interface.
      val serverAddr = new InetSocketAddress(thriftPort)
      server =
        ServerBuilder()
          .codec(thriftCodec)
          .name(serverName)
          .reportTo(new OstrichStatsReceiver)
          .bindTo(serverAddr)
          .build(thriftImpl)
    }

    def shutdown() {
      synchronized {
        // server stays null until start() assigns it, so calling shutdown() before start() does
        // nothing.
        if (server != null) {
          // A zero duration gives requests still in flight no grace period before the server
          // closes.
          server.close(0.seconds)
        }
      }
    }
  }

  object abort_args extends ThriftStructCodec[Kestrel.abort_args] {
    val STRUCT_DESC = new TStruct("abort_args")
    val QUEUENAME_FIELD_DESC = new TField("queueName", TType.STRING, 1)
    val IDS_FIELD_DESC = new TField("ids", TType.SET, 2)

    // Reads fields until STOP; unknown or mistyped fields are skipped.
    val decoder = { (_iprot: TProtocol) =>
      var _field: TField = null
      var queueName: String = null
      var ids: Set[Long] = null
      var _done = false
      _iprot.readStructBegin()
      while (!_done) {
        _field = _iprot.readFieldBegin()
        if (_field.`type` == TType.STOP) {
          _done = true
        } else {
          _field.id match {
            case 1 =>
              if (_field.`type` == TType.STRING) {
                queueName = _iprot.readString()
              } else {
                TProtocolUtil.skip(_iprot, _field.`type`)
              }
            case 2 =>
              if (_field.`type` == TType.SET) {
                ids = {
                  val _set = _iprot.readSetBegin()
                  // A hash set drops duplicate ids, so the result can hold fewer entries than the
                  // size the sender declared. A set of size zero yields an empty set, not null.
                  val _rv = new mutable.HashSet[Long]
                  var _i = 0
                  // Every declared element is read, duplicates included, so that all of the set's
                  // bytes are consumed before the next field.
                  while (_i < _set.size) {
                    _rv += _iprot.readI64()
                    _i += 1
                  }
                  // This must pair with readSetBegin even when the size is zero, or the protocol's
                  // position drifts for the fields that follow.
                  _iprot.readSetEnd()
                  _rv
                }
              } else {
                TProtocolUtil.skip(_iprot, _field.`type`)
              }
            case _ =>
              TProtocolUtil.skip(_iprot, _field.`type`)
          }
          // This runs after both the read path and the skip path, so every readFieldBegin is
          // matched.
          _iprot.readFieldEnd()
        }
      }
      _iprot.readStructEnd()
      // A field absent from the wire leaves queueName or ids null. No required-field check is made
      // before construction.
      new Kestrel.abort_args(queueName, ids)
    }

    val encoder = { (_item: Kestrel.abort_args, _oproto: TProtocol) => _item.write(_oproto) }
  }

  object abort_result extends ThriftStructCodec[Kestrel.abort_result] {
    val STRUCT_DESC = new TStruct("abort_result")
    val SUCCESS_FIELD_DESC = new TField("success", TType.I32, 0)

    // Reads fields until STOP; unknown or mistyped fields are skipped.
    val decoder = { (_iprot: TProtocol) =>
      var _field: TField = null
      var success: Option[Int] = None
      var _done = false
      _iprot.readStructBegin()
      while (!_done) {
        _field = _iprot.readFieldBegin()
        if (_field.`type` == TType.STOP) {
          _done = true
        } else {
          _field.id match {
            case 0 =>
              if (_field.`type` == TType.I32) {
                success = Some(_iprot.readI32())
              } else {
                TProtocolUtil.skip(_iprot, _field.`type`)
              }
            case _ =>
              TProtocolUtil.skip(_iprot, _field.`type`)
          }
          _iprot.readFieldEnd()
        }
      }
      _iprot.readStructEnd()
      // success stays None when field 0 is absent or is not an I32.
      new Kestrel.abort_result(success)
    }

    val encoder = { (_item: Kestrel.abort_result, _oproto: TProtocol) => _item.write(_oproto) }
  }

  object confirm_args extends ThriftStructCodec[Kestrel.confirm_args] {
    val STRUCT_DESC = new TStruct("confirm_args")
    val QUEUENAME_FIELD_DESC = new TField("queueName", TType.STRING, 1)
    val IDS_FIELD_DESC = new TField("ids", TType.SET, 2)

    // Reads fields until STOP; unknown or mistyped fields are skipped.
    val decoder = { (_iprot: TProtocol) =>
      var _field: TField = null
      var queueName: String = null
      var ids: Set[Long] = null
      var _done = false
      _iprot.readStructBegin()
      while (!_done) {
        _field = _iprot.readFieldBegin()
        if (_field.`type` == TType.STOP) {
          _done = true
        } else {
          _field.id match {
            case 1 =>
              if (_field.`type` == TType.STRING) {
                queueName = _iprot.readString()
              } else {
                TProtocolUtil.skip(_iprot, _field.`type`)
              }
            case 2 =>
              if (_field.`type` == TType.SET) {
                ids = {
                  val _set = _iprot.readSetBegin()
                  // As in abort_args, duplicate ids collapse, and an empty set on the wire gives
                  // an empty set.
                  val _rv = new mutable.HashSet[Long]
                  var _i = 0
                  while (_i < _set.size) {
                    _rv += _iprot.readI64()
                    _i += 1
                  }
                  _iprot.readSetEnd()
                  _rv
                }
              } else {
                TProtocolUtil.skip(_iprot, _field.`type`)
              }
            case _ =>
              TProtocolUtil.skip(_iprot, _field.`type`)
          }
          _iprot.readFieldEnd()
        }
      }
      _iprot.readStructEnd()
      // queueName or ids stay null when their field was not sent.
      new Kestrel.confirm_args(queueName, ids)
    }

    val encoder = { (_item: Kestrel.confirm_args, _oproto: TProtocol) => _item.write(_oproto) }
  }

  object confirm_result extends ThriftStructCodec[Kestrel.confirm_result] {
    val STRUCT_DESC = new TStruct("confirm_result")
    val SUCCESS_FIELD_DESC = new TField("success", TType.I32, 0)

    // Reads fields until STOP; unknown or mistyped fields are skipped.
    val decoder = { (_iprot: TProtocol) =>
      var _field: TField = null
      var success: Option[Int] = None
      var _done = false
      _iprot.readStructBegin()
      while (!_done) {
        _field = _iprot.readFieldBegin()
        if (_field.`type` == TType.STOP) {
          _done = true
        } else {
          _field.id match {
            case 0 =>
              if (_field.`type` == TType.I32) {
                success = Some(_iprot.readI32())
              } else {
                TProtocolUtil.skip(_iprot, _field.`type`)
              }
            case _ =>
              TProtocolUtil.skip(_iprot, _field.`type`)
          }
          _iprot.readFieldEnd()
        }
      }
      _iprot.readStructEnd()
      // success stays None when field 0 is missing or has the wrong type.
      new Kestrel.confirm_result(success)
    }

    val encoder = { (_item: Kestrel.confirm_result, _oproto: TProtocol) => _item.write(_oproto) }
  }
}
