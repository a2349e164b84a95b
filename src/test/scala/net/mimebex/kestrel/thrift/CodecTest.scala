/*
 * Checks the Thrift codecs without a network. Structs are written with TBinaryProtocol into a
 * TMemoryBuffer, and the same protocol is then handed to a decoder, which reads back what was
 * written. Round trips compare whole case classes, so decoded ByteBuffers and Seqs must be equal
 * to the originals. The other tests write raw fields by hand to show how decoders treat unknown
 * ids, wrong types and duplicate set elements.
 */
package net.mimebex.kestrel.thrift

import java.nio.ByteBuffer
import org.apache.thrift.protocol._
import org.apache.thrift.transport.TMemoryBuffer
import org.junit.Assert._
import org.junit.Test

class CodecTest {
  // A protocol over a buffer that reads back what was written to it.
  private def written(f: TProtocol => Unit): TProtocol = {
    // Reads take bytes from the front of the same buffer that writes appended to, so one protocol
    // object serves both directions.
    val oprot = new TBinaryProtocol(new TMemoryBuffer(64))
    f(oprot)
    oprot
  }

  private def roundTrip[T](struct: KestrelStruct, decoder: TProtocol => T): T = decoder(written(struct.write))

  @Test def writesWhatTheDecodersRead(): Unit = {
    val data = ByteBuffer.wrap("x".getBytes)
    assertEquals(get_args("q", 2, 3, 4), roundTrip(get_args("q", 2, 3, 4), get_args.decoder))
    // ByteBuffer equality compares the remaining bytes, so a decoded buffer equals the original
    // without being the same object.
    assertEquals(put_args("q", Seq(data), 5), roundTrip(put_args("q", Seq(data), 5), put_args.decoder))
    val items = Some(Seq(Item(data, 7L)))
    assertEquals(get_result(items), roundTrip(get_result(items), get_result.decoder))
    val info = Some(QueueInfo(Some(data), 1L, 1L, 2))
    assertEquals(peek_result(info), roundTrip(peek_result(info), peek_result.decoder))
    // An empty list gives an empty Seq, not null; an absent success stays None.
    assertEquals(Seq(), roundTrip(put_args("q", Seq()), put_args.decoder).items)
    assertEquals(Some(Seq()), roundTrip(get_result(Some(Seq())), get_result.decoder).success)
    assertEquals(None, roundTrip(get_result(None), get_result.decoder).success)
    // A None headItem writes no field 1, so the decoder keeps its default None.
    assertEquals(None, roundTrip(QueueInfo(None, 0L, 0L, 0), QueueInfo.decoder).headItem)
    // A null field is not written, so it decodes to its default.
    assertNull(roundTrip(new Kestrel.flushQueue_args(null), flushQueue_args.decoder).queueName)
  }

  @Test def skipsUnknownIdsAndKnownIdsOfTheWrongType(): Unit = {
    val iprot = written { oprot =>
      oprot.writeStructBegin(get_args.STRUCT_DESC)
      // Field 9 is unknown, so the decoder must skip the list header and both of its elements to
      // reach the next field.
      oprot.writeFieldBegin(new TField("unknown", TType.LIST, 9))
      oprot.writeListBegin(new TList(TType.I32, 2))
      oprot.writeI32(1)
      oprot.writeI32(2)
      oprot.writeListEnd()
      oprot.writeFieldEnd()
      // Field 1 arrives as I32 instead of STRING, so it is skipped and queueName stays null.
      oprot.writeFieldBegin(new TField("queueName", TType.I32, 1))
      oprot.writeI32(3)
      oprot.writeFieldEnd()
      oprot.writeFieldBegin(get_args.MAXITEMS_FIELD_DESC)
      oprot.writeI32(7)
      oprot.writeFieldEnd()
      // timeoutMsec arrives as a STRING and is skipped, leaving 0; autoAbortMsec is never written,
      // so it also stays 0.
      oprot.writeFieldBegin(new TField("timeoutMsec", TType.STRING, 3))
      oprot.writeString("8")
      oprot.writeFieldEnd()
      oprot.writeFieldStop()
      oprot.writeStructEnd()
    }
    assertEquals(get_args(null, 7, 0, 0), get_args.decoder(iprot))
  }

  @Test def collapsesDuplicateSetIds(): Unit = {
    val iprot = written { oprot =>
      oprot.writeStructBegin(Kestrel.abort_args.STRUCT_DESC)
      // The set is written before queueName, which shows that the decoder accepts fields in any
      // order.
      oprot.writeFieldBegin(Kestrel.abort_args.IDS_FIELD_DESC)
      // The set header declares 3 elements, one of them a duplicate, and building a Set collapses
      // the two 5s into one.
      oprot.writeSetBegin(new TSet(TType.I64, 3))
      Seq(5L, 5L, 6L).foreach(oprot.writeI64)
      oprot.writeSetEnd()
      oprot.writeFieldEnd()
      oprot.writeFieldBegin(Kestrel.abort_args.QUEUENAME_FIELD_DESC)
      oprot.writeString("q")
      oprot.writeFieldEnd()
      oprot.writeFieldStop()
      oprot.writeStructEnd()
    }
    // The field after the set still decodes: all three declared ids were read.
    assertEquals(Kestrel.abort_args("q", Set(5L, 6L)), Kestrel.abort_args.decoder(iprot))
  }
}
