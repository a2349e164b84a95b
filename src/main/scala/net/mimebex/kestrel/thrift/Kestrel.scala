/*
 * Serves a Thrift queue API over Finagle: each framed request is decoded, handed to a FutureIface
 * implementation, and its result is encoded as the reply. ThriftServer.start wraps the implementer
 * in FinagledService and binds it to thriftPort. FinagledService.apply reads the message header,
 * finds the handler by method name in functionMap, decodes the args struct with its companion
 * decoder, calls the interface, and wraps the value in the matching result struct. reply then
 * writes header and body into a fresh byte array. The abort and confirm args and result structs
 * have companion codecs that read fields until STOP and skip any they do not know.
 */
package net.mimebex.kestrel.thrift

import com.twitter.conversions.time._
import com.twitter.finagle.{Server, Service}
import com.twitter.finagle.builder.ServerBuilder
import com.twitter.finagle.stats.OstrichStatsReceiver
import com.twitter.finagle.thrift.ThriftServerFramedCodec
import com.twitter.logging.Logger
import com.twitter.scrooge.{ThriftStruct, ThriftStructCodec}
import com.twitter.util.Future
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import org.apache.thrift.TApplicationException
import org.apache.thrift.protocol._
import org.apache.thrift.transport.{TMemoryBuffer, TMemoryInputTransport}
import scala.collection.Set
import scala.collection.mutable

object Kestrel {
  /**
   * Asynchronous contract that FinagledService dispatches to. The default arguments matter only to
   * Scala callers, because functionMap always passes every decoded value explicitly.
   */
  trait FutureIface {
    def put(queueName: String, items: Seq[ByteBuffer], expirationMsec: Int = 0): Future[Int]
    def get(queueName: String, maxItems: Int, timeoutMsec: Int = 0, autoAbortMsec: Int = 0): Future[Seq[Item]]
    def confirm(queueName: String, ids: Set[Long]): Future[Int]
    def abort(queueName: String, ids: Set[Long]): Future[Int]
    def peek(queueName: String): Future[QueueInfo]
    def flushQueue(queueName: String): Future[Unit]
    def flushAllQueues(): Future[Unit]
    def deleteQueue(queueName: String): Future[Unit]
    def getVersion(): Future[String]
  }

  /**
   * Blocking counterpart covering only put and get, with the same defaults, returning plain values
   * instead of Futures.
   */
  trait Iface {
    def put(queueName: String, items: Seq[ByteBuffer], expirationMsec: Int = 0): Int
    def get(queueName: String, maxItems: Int, timeoutMsec: Int = 0, autoAbortMsec: Int = 0): Seq[Item]
  }

  /**
   * Adds server start and stop to a FutureIface implementation; the implementer supplies
   * thriftPort and serverName.
   */
  trait ThriftServer extends FutureIface {
    protected val log = Logger.get(getClass)
    protected val thriftProtocolFactory: TBinaryProtocol.Factory = new TBinaryProtocol.Factory()
    /**
     * Null until start runs, which is why shutdown checks it before closing.
     */
    protected var server: Server = null
    protected def thriftPort: Int
    protected def serverName: String

    /**
     * The framed codec delivers each request as one whole message in an Array[Byte], which is the
     * type FinagledService.apply takes.
     */
    protected def thriftCodec = ThriftServerFramedCodec()

    /**
     * The same protocol factory is given to FinagledService for both decoding requests and
     * encoding replies. InetSocketAddress built from a port alone listens on the wildcard address,
     * and stats go to Ostrich.
     */
    def start() {
      val thriftImpl = new Kestrel.FinagledService(this, thriftProtocolFactory)
      val serverAddr = new InetSocketAddress(thriftPort)
      server =
        ServerBuilder()
          .codec(thriftCodec)
          .name(serverName)
          .reportTo(new OstrichStatsReceiver)
          .bindTo(serverAddr)
          .build(thriftImpl)
    }

    /**
     * Synchronized on this instance; close is given a zero grace period, and nothing happens if
     * start was never called.
     */
    def shutdown() {
      synchronized {
        if (server != null) {
          server.close(0.seconds)
        }
      }
    }
  }

  /**
   * Answers each call that a request message names with a REPLY message of the same name and seqid
   * that holds the call's result struct. An unknown name gets an EXCEPTION message with
   * UNKNOWN_METHOD; a call that fails, one with INTERNAL_ERROR.
   */
  class FinagledService(iface: FutureIface, protocolFactory: TProtocolFactory) extends Service[Array[Byte], Array[Byte]] {
    /**
     * Keys are method names exactly as sent in the message header. Each handler reads its args
     * struct from the protocol, which is already positioned just past readMessageBegin, then calls
     * iface. A returned value is wrapped as Some in the result's success field; a Unit method gets
     * an empty result struct. For example, a confirm call with ids {3, 7} for which iface returns
     * 2 is answered with confirm_result(Some(2)).
     */
    private[this] val functionMap = Map[String, TProtocol => Future[ThriftStruct]](
      "put" -> { iprot =>
        val args = put_args.decoder(iprot)
        iface.put(args.queueName, args.items, args.expirationMsec).map(r => put_result(Some(r)))
      },
      "get" -> { iprot =>
        val args = get_args.decoder(iprot)
        iface.get(args.queueName, args.maxItems, args.timeoutMsec, args.autoAbortMsec).map(r => get_result(Some(r)))
      },
      "confirm" -> { iprot =>
        val args = confirm_args.decoder(iprot)
        iface.confirm(args.queueName, args.ids).map(r => confirm_result(Some(r)))
      },
      "abort" -> { iprot =>
        val args = abort_args.decoder(iprot)
        iface.abort(args.queueName, args.ids).map(r => abort_result(Some(r)))
      },
      "peek" -> { iprot => iface.peek(peek_args.decoder(iprot).queueName).map(r => peek_result(Some(r))) },
      "flushQueue" -> { iprot => iface.flushQueue(flushQueue_args.decoder(iprot).queueName).map(_ => flushQueue_result()) },
      "flushAllQueues" -> { iprot =>
        // The args struct is decoded even though it has no fields, so a malformed body fails this
        // future instead of being ignored.
        flushAllQueues_args.decoder(iprot)
        iface.flushAllQueues().map(_ => flushAllQueues_result())
      },
      "deleteQueue" -> { iprot => iface.deleteQueue(deleteQueue_args.decoder(iprot).queueName).map(_ => deleteQueue_result()) },
      "getVersion" -> { iprot =>
        getVersion_args.decoder(iprot)
        iface.getVersion().map(r => getVersion_result(Some(r)))
      }
    )

    /**
     * readMessageBegin runs outside the future chain, so a malformed header throws from apply
     * itself instead of producing an EXCEPTION reply.
     */
    def apply(request: Array[Byte]): Future[Array[Byte]] = {
      val iprot = protocolFactory.getProtocol(new TMemoryInputTransport(request))
      val msg = iprot.readMessageBegin()
      functionMap.get(msg.name) match {
        case Some(function) =>
          // The handler is run inside flatMap, so an exception thrown while decoding becomes a
          // failed future. Failures from decoding, from the iface call, or from writing the result
          // all reach handle. handle answers with INTERNAL_ERROR carrying e.toString, under the
          // request's name and seqid.
          Future.value(iprot).flatMap(function).map(result => reply(msg, TMessageType.REPLY, result.write)).handle { case e =>
            reply(msg, TMessageType.EXCEPTION, new TApplicationException(TApplicationException.INTERNAL_ERROR, e.toString).write)
          }
        // The args body is left unread. A call named "pop", for example, gets UNKNOWN_METHOD with
        // the text "Invalid method name: 'pop'".
        case None =>
          val e = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'")
          Future.value(reply(msg, TMessageType.EXCEPTION, e.write))
      }
    }

    /**
     * Echoing the request's seqid lets the client match the reply to its call. TMemoryBuffer grows
     * past the initial 512 bytes as needed, and its backing array can be longer than what was
     * written. The copy therefore keeps only buffer.length bytes.
     */
    private[this] def reply(msg: TMessage, messageType: Byte, writeBody: TProtocol => Unit): Array[Byte] = {
      val buffer = new TMemoryBuffer(512)
      val oprot = protocolFactory.getProtocol(buffer)
      oprot.writeMessageBegin(new TMessage(msg.name, messageType, msg.seqid))
      writeBody(oprot)
      oprot.writeMessageEnd()
      java.util.Arrays.copyOf(buffer.getArray, buffer.length)
    }
  }

  /**
   * queueName is written as field 1 and ids as field 2. Option turns a null, which the decoder
   * leaves when a field is absent, into None.
   */
  case class abort_args(queueName: String, ids: Set[Long]) extends KestrelStruct(abort_args.STRUCT_DESC) {
    override protected def writeFields(oprot: TProtocol): Unit = {
      writeField(oprot, abort_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
      writeField(oprot, abort_args.IDS_FIELD_DESC, Option(ids))(writeIds(oprot, _))
    }
  }

  /**
   * success uses field id 0, the Thrift slot for a return value, and is None when no count was
   * set.
   */
  case class abort_result(success: Option[Int]) extends KestrelStruct(abort_result.STRUCT_DESC) {
    override protected def writeFields(oprot: TProtocol): Unit =
      writeField(oprot, abort_result.SUCCESS_FIELD_DESC, success)(oprot.writeI32)
  }

  case class confirm_args(queueName: String, ids: Set[Long]) extends KestrelStruct(confirm_args.STRUCT_DESC) {
    override protected def writeFields(oprot: TProtocol): Unit = {
      writeField(oprot, confirm_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
      writeField(oprot, confirm_args.IDS_FIELD_DESC, Option(ids))(writeIds(oprot, _))
    }
  }

  case class confirm_result(success: Option[Int]) extends KestrelStruct(confirm_result.STRUCT_DESC) {
    override protected def writeFields(oprot: TProtocol): Unit =
      writeField(oprot, confirm_result.SUCCESS_FIELD_DESC, success)(oprot.writeI32)
  }

  /**
   * The set header declares I64 elements and ids.size as the count, taken from the same set that
   * is then iterated. This keeps the declared count equal to the number of values written. Element
   * order follows the set's iteration order.
   */
  private def writeIds(oprot: TProtocol, ids: Set[Long]): Unit = {
    oprot.writeSetBegin(new TSet(TType.I64, ids.size))
    ids.foreach(oprot.writeI64)
    oprot.writeSetEnd()
  }

  /**
   * A plain class rather than a case class, carrying only queueName as field 1; flushQueue_args
   * below has the same layout.
   */
  class deleteQueue_args(val queueName: String) extends KestrelStruct(deleteQueue_args.STRUCT_DESC) {
    override protected def writeFields(oprot: TProtocol): Unit =
      writeField(oprot, deleteQueue_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
  }

  class flushQueue_args(val queueName: String) extends KestrelStruct(flushQueue_args.STRUCT_DESC) {
    override protected def writeFields(oprot: TProtocol): Unit =
      writeField(oprot, flushQueue_args.QUEUENAME_FIELD_DESC, Option(queueName))(oprot.writeString)
  }

  /**
   * These structs have no fields, so they define no writeFields. They serve as the args of
   * no-argument calls and as the reply bodies of Unit calls.
   */
  class deleteQueue_result() extends KestrelStruct(deleteQueue_result.STRUCT_DESC)
  class flushAllQueues_args() extends KestrelStruct(flushAllQueues_args.STRUCT_DESC)
  class flushAllQueues_result() extends KestrelStruct(flushAllQueues_result.STRUCT_DESC)
  class flushQueue_result() extends KestrelStruct(flushQueue_result.STRUCT_DESC)
  class getVersion_args() extends KestrelStruct(getVersion_args.STRUCT_DESC)

  /**
   * The descriptors here are shared by writeFields and the decoder: queueName is id 1 STRING and
   * ids is id 2 SET.
   */
  object abort_args extends ThriftStructCodec[Kestrel.abort_args] {
    val STRUCT_DESC = new TStruct("abort_args")
    val QUEUENAME_FIELD_DESC = new TField("queueName", TType.STRING, 1)
    val IDS_FIELD_DESC = new TField("ids", TType.SET, 2)

    // Reads fields until STOP; unknown or mistyped fields are skipped.
    val decoder = { (_iprot: TProtocol) =>
      var _field: TField = null
      // These stay null when the field never arrives, so the decoded args can carry nulls into
      // iface.abort.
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
              // Exactly _set.size i64 values are read into a HashSet, so duplicates collapse; a
              // header count of 3 with ids 5, 5, 9 yields {5, 9}.
              if (_field.`type` == TType.SET) {
                ids = {
                  val _set = _iprot.readSetBegin()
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
            // TProtocolUtil.skip consumes the whole value, including nested containers, so an
            // unknown field does not put later reads out of step.
            case _ =>
              TProtocolUtil.skip(_iprot, _field.`type`)
          }
          // Called after every field that is not STOP, whether it was read or skipped, to pair
          // with readFieldBegin.
          _iprot.readFieldEnd()
        }
      }
      _iprot.readStructEnd()
      new Kestrel.abort_args(queueName, ids)
    }

    /**
     * Encoding is delegated to the struct's own write, so the field layout is defined once in
     * writeFields.
     */
    val encoder = { (_item: Kestrel.abort_args, _oproto: TProtocol) => _item.write(_oproto) }
  }

  /**
   * Reads the reply to abort; success stays None when field 0 is absent or has a type other than
   * I32.
   */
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
      new Kestrel.abort_result(success)
    }

    val encoder = { (_item: Kestrel.abort_result, _oproto: TProtocol) => _item.write(_oproto) }
  }

  /**
   * Same layout as abort_args: queueName is id 1 STRING and ids is id 2 SET.
   */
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
              // As with abort_args, a repeated id is stored once, so the set may hold fewer ids
              // than the header counted.
              if (_field.`type` == TType.SET) {
                ids = {
                  val _set = _iprot.readSetBegin()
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
      // A missing queueName or ids reaches iface.confirm as null, because nothing checks them
      // here.
      new Kestrel.confirm_args(queueName, ids)
    }

    val encoder = { (_item: Kestrel.confirm_args, _oproto: TProtocol) => _item.write(_oproto) }
  }

  /**
   * Reads the reply to confirm; success is field 0 as I32.
   */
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
      // success is None unless an I32 field 0 was read, so a reply body with only STOP decodes to
      // confirm_result(None).
      new Kestrel.confirm_result(success)
    }

    val encoder = { (_item: Kestrel.confirm_result, _oproto: TProtocol) => _item.write(_oproto) }
  }
}
