package net.mimebex.kestrel

import com.twitter.util.Future
import java.nio.ByteBuffer
import net.mimebex.kestrel.thrift.{Item, Kestrel, QueueInfo}
import scala.collection.{mutable, Set}
import scala.io.Source

/**
 * Holds named queues in memory and serves them over Thrift. Nothing is persisted. Every call runs
 * under the lock of queues, and a put wakes the gets that wait on it.
 */
class KestrelServer(protected val thriftPort: Int, protected val serverName: String = "kestrel")
    extends Kestrel.ThriftServer {
  // expiresAt is 0 for an item that never expires.
  private[this] case class Entry(data: ByteBuffer, expiresAt: Long)

  private[this] class Queue {
    val items = new mutable.ArrayDeque[Entry]
    // Items opened by get, by id: each with the time at which it goes back to the queue.
    val open = new mutable.HashMap[Long, (Entry, Long)]
  }

  private[this] val queues = new mutable.HashMap[String, Queue]
  private[this] var lastId = 0L

  // Looks a queue up, first aborting its open items that timed out, then dropping expired items.
  private[this] def queue(queueName: String): Option[Queue] = queues.get(queueName).map { q =>
    val now = System.currentTimeMillis
    reopen(q, q.open.collect { case (id, (_, abortAt)) if abortAt <= now => id })
    q.items.filterInPlace(e => e.expiresAt == 0 || e.expiresAt > now)
    q
  }

  // Puts the open items with these ids back at the head, in the order they were opened.
  private[this] def reopen(q: Queue, ids: Iterable[Long]): Int = {
    val back = ids.toSeq.sorted.flatMap(q.open.remove).map(_._1)
    q.items.prependAll(back)
    if (back.nonEmpty) queues.notifyAll()
    back.size
  }

  private[this] def locked[A](f: => A): Future[A] = Future(queues.synchronized(f))

  def put(queueName: String, items: Seq[ByteBuffer], expirationMsec: Int): Future[Int] = locked {
    val expiresAt = if (expirationMsec > 0) System.currentTimeMillis + expirationMsec else 0L
    queues.getOrElseUpdate(queueName, new Queue).items ++= items.map(Entry(_, expiresAt))
    queues.notifyAll()
    items.size
  }

  def get(queueName: String, maxItems: Int, timeoutMsec: Int, autoAbortMsec: Int): Future[Seq[Item]] = locked {
    val deadline = System.currentTimeMillis + timeoutMsec
    var q = queue(queueName)
    var left = timeoutMsec.toLong
    while (q.forall(_.items.isEmpty) && left > 0) {
      queues.wait(left)
      left = deadline - System.currentTimeMillis
      q = queue(queueName)
    }
    q.toSeq.flatMap { q =>
      val taken = q.items.take(maxItems).toSeq
      q.items.dropInPlace(taken.size)
      taken.map { entry =>
        if (autoAbortMsec > 0) {
          lastId += 1
          q.open(lastId) = (entry, System.currentTimeMillis + autoAbortMsec)
          Item(entry.data, lastId)
        } else {
          Item(entry.data, 0L)
        }
      }
    }
  }

  def confirm(queueName: String, ids: Set[Long]): Future[Int] = locked {
    queue(queueName).fold(0)(q => ids.count(q.open.remove(_).isDefined))
  }

  def abort(queueName: String, ids: Set[Long]): Future[Int] = locked {
    queue(queueName).fold(0)(reopen(_, ids))
  }

  def peek(queueName: String): Future[QueueInfo] = locked {
    queue(queueName).fold(QueueInfo(None, 0L, 0L, 0)) { q =>
      QueueInfo(q.items.headOption.map(_.data), q.items.size, q.items.map(_.data.remaining.toLong).sum, q.open.size)
    }
  }

  def flushQueue(queueName: String): Future[Unit] = locked {
    queue(queueName).foreach(_.items.clear())
  }

  def flushAllQueues(): Future[Unit] = locked {
    queues.keys.foreach(queue(_).foreach(_.items.clear()))
  }

  def deleteQueue(queueName: String): Future[Unit] = locked {
    queues.remove(queueName)
  }

  // The version that pom.xml declares, which the build writes into this resource.
  def getVersion(): Future[String] = Future.value(KestrelServer.version)

  override def start(): Unit = {
    super.start()
    log.info("%s listening on port %d", serverName, thriftPort)
  }
}

object KestrelServer {
  val DefaultPort = 9090
  lazy val version: String = Source.fromResource("kestrel-version").mkString.trim

  def main(args: Array[String]): Unit = {
    val server = new KestrelServer(args.headOption.fold(DefaultPort)(_.toInt))
    server.start()
    sys.addShutdownHook(server.shutdown())
  }
}
