/*
 * Runs a real KestrelServer and checks queue behaviour end to end over framed binary Thrift, with
 * one connection per call. Each test gets its own server on a free port, and @After shuts it down.
 * The call helper sends a CALL with seqid 1, reads the reply, and either throws the
 * TApplicationException the server sent or runs the given decoder on the result struct. The
 * wrappers unwrap the result with success.get, so a reply without a success fails the test.
 * Several tests depend on timing, with sleeps and timeouts of a few hundred milliseconds.
 */
package net.mimebex.kestrel

import com.twitter.scrooge.ThriftStruct
import java.net.ServerSocket
import java.nio.ByteBuffer
import net.mimebex.kestrel.thrift._
import org.apache.thrift.TApplicationException
import org.apache.thrift.protocol._
import org.apache.thrift.transport.{TSocket, TTransportException}
import org.apache.thrift.transport.layered.TFramedTransport
import org.junit.Assert._
import org.junit.{After, Test}
import scala.io.Source

class KestrelServerTest {
  /**
   * Binding port 0 lets the OS choose a free port, and the socket is closed again so that the
   * server can bind that number.
   */
  private val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
  /**
   * JUnit creates a new instance of the class for each test method, so each test starts with empty
   * queues.
   */
  private val server = new KestrelServer(port)
  server.start()

  @After def stop(): Unit = server.shutdown()

  // One call over its own connection, as a client of the server would make it.
  private def call[R](name: String, args: ThriftStruct, decoder: TProtocol => R): R = {
    val transport = new TFramedTransport(new TSocket("127.0.0.1", port))
    transport.open()
    try {
      val prot = new TBinaryProtocol(transport)
      prot.writeMessageBegin(new TMessage(name, TMessageType.CALL, 1))
      args.write(prot)
      prot.writeMessageEnd()
      transport.flush()
      val msg = prot.readMessageBegin()
      // The reply must echo the method name and the seqid sent above.
      assertEquals((name, 1), (msg.name, msg.seqid))
      // On an EXCEPTION reply, the body is a TApplicationException struct rather than the result
      // struct, so the decoder must not run.
      if (msg.`type` == TMessageType.EXCEPTION) throw TApplicationException.readFrom(prot)
      decoder(prot)
    } finally transport.close()
  }

  private def put(queueName: String, expirationMsec: Int, data: String*): Int =
    call("put", put_args(queueName, data.map(s => ByteBuffer.wrap(s.getBytes)), expirationMsec), put_result.decoder).success.get

  private def get(queueName: String, maxItems: Int, timeoutMsec: Int = 0, autoAbortMsec: Int = 0): Seq[Item] =
    call("get", get_args(queueName, maxItems, timeoutMsec, autoAbortMsec), get_result.decoder).success.get

  /**
   * Reads from the backing array at arrayOffset plus position for the remaining bytes, so a buffer
   * that is a slice of a larger array yields only its own bytes.
   */
  private def text(data: ByteBuffer): String = new String(data.array, data.arrayOffset + data.position, data.remaining)

  private def text(items: Seq[Item]): Seq[String] = items.map(item => text(item.data))

  private def peek(queueName: String): QueueInfo = call("peek", peek_args(queueName), peek_result.decoder).success.get

  private def confirm(queueName: String, ids: Long*): Int =
    call("confirm", Kestrel.confirm_args(queueName, ids.toSet), Kestrel.confirm_result.decoder).success.get

  private def abort(queueName: String, ids: Long*): Int =
    call("abort", Kestrel.abort_args(queueName, ids.toSet), Kestrel.abort_result.decoder).success.get

  @Test def getTakesPutItemsInOrder(): Unit = {
    assertEquals(3, put("q", 0, "a", "b", "c"))
    assertEquals(Seq("a", "b"), text(get("q", 2)))
    val rest = get("q", 5)
    // Each id is 0 because autoAbortMsec 0 makes get remove items for good instead of opening
    // them.
    assertEquals((Seq("c"), Seq(0L)), (text(rest), rest.map(_.id)))
    assertEquals(Seq(), get("q", 1))
    assertEquals(Seq(), get("unknown", 1))
  }

  @Test def getWaitsForAPutOnAnotherConnectionOrTimesOut(): Unit = {
    // The 300 ms sleep lets get block first, so the put on another connection has to wake it.
    val putter = new Thread(() => { Thread.sleep(300); put("q", 0, "late") })
    putter.start()
    assertEquals(Seq("late"), text(get("q", 1, timeoutMsec = 10000)))
    putter.join()
    val started = System.currentTimeMillis
    assertEquals(Seq(), get("q", 1, timeoutMsec = 300))
    // With an empty queue, get returns only after the full 300 ms timeout has passed.
    assertTrue(System.currentTimeMillis - started >= 300)
  }

  @Test def openItemsAreConfirmedAbortedOrAutoAborted(): Unit = {
    put("q", 0, "a", "b", "c")
    val opened = get("q", 2, autoAbortMsec = 60000)
    assertEquals(Seq("a", "b"), text(opened))
    assertEquals(2, peek("q").openTransactions)
    // Confirm counts only the ids it removed: the open id gives 1 and 999 gives nothing; a second
    // confirm of the same id then gives 0.
    assertEquals(1, confirm("q", opened.head.id, 999L))
    assertEquals(0, confirm("q", opened.head.id))
    // Abort puts b back at the head, so the next get returns b before c.
    assertEquals(1, abort("q", opened(1).id))
    assertEquals(0, peek("q").openTransactions)
    assertEquals(Seq("b", "c"), text(get("q", 5, autoAbortMsec = 200)))
    Thread.sleep(300)
    // After the 200 ms auto-abort has passed, the next queue lookup puts b and c back at the head
    // in the order they were opened.
    assertEquals(Seq("b", "c"), text(get("q", 5)))
  }

  @Test def peekCountsWaitingItemsUntilTheyExpire(): Unit = {
    put("q", 0, "ab")
    put("q", 1000, "cde")
    get("q", 1, autoAbortMsec = 60000)
    val info = peek("q")
    assertEquals(Some("cde"), info.headItem.map(text))
    // ab is open, not waiting, so only cde is counted: one item of 3 bytes, and one open item.
    assertEquals((1L, 3L, 1), (info.items, info.bytes, info.openTransactions))
    Thread.sleep(1200)
    // After 1200 ms, cde has expired and is dropped, while the open ab still counts because its 60
    // s auto-abort has not passed.
    assertEquals(QueueInfo(None, 0L, 0L, 1), peek("q"))
    assertEquals(Seq(), get("q", 1))
  }

  @Test def flushDropsWaitingItemsAndDeleteDropsTheQueue(): Unit = {
    put("a", 0, "1", "2")
    get("a", 1, autoAbortMsec = 60000)
    put("b", 0, "3")
    call("flushQueue", flushQueue_args("a"), flushQueue_result.decoder)
    // flushQueue clears waiting items only; the item opened from queue a is still open.
    assertEquals((0L, 1), (peek("a").items, peek("a").openTransactions))
    assertEquals(1L, peek("b").items)
    call("flushAllQueues", flushAllQueues_args(), flushAllQueues_result.decoder)
    assertEquals(0L, peek("b").items)
    call("deleteQueue", deleteQueue_args("a"), deleteQueue_result.decoder)
    // deleteQueue drops the queue with its open items, and peek of a queue that does not exist
    // answers all zeros.
    assertEquals(0, peek("a").openTransactions)
  }

  @Test def answersVersionUnknownCallsAndFailures(): Unit = {
    val pom = Source.fromFile("pom.xml").mkString
    // Reads pom.xml by a relative path, so the test must run from the project root.
    val version = "<artifactId>kestrel</artifactId>\\s*<version>([^<]+)</version>".r.findFirstMatchIn(pom).get.group(1)
    assertEquals(Some(version), call("getVersion", getVersion_args(), getVersion_result.decoder).success)
    // A method name the server does not know gives UNKNOWN_METHOD, and the identity decoder never
    // runs.
    val unknown = assertThrows(classOf[TApplicationException], () => call("nothing", getVersion_args(), identity))
    assertEquals(TApplicationException.UNKNOWN_METHOD, unknown.getType)
    // put_args without items: the call fails inside the server.
    val failed = assertThrows(classOf[TApplicationException], () => call("put", put_args("q", null), put_result.decoder))
    assertEquals(TApplicationException.INTERNAL_ERROR, failed.getType)
  }

  @Test def shutdownClosesTheListener(): Unit = {
    server.shutdown()
    assertThrows(classOf[TTransportException], () => new TSocket("127.0.0.1", port).open())
  }
}
