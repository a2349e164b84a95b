// Stand-in for the com.twitter.finagle library: only the members this project calls, written from
// those callers. Sockets and threads are the JDK's; each connection is served on a thread of its own.
package com.twitter.finagle {
  import com.twitter.util.{Duration, Future}

  abstract class Service[-Req, +Rep] {
    def apply(request: Req): Future[Rep]
  }

  trait Server {
    /** Stops listening, gives open connections up to timeout to end, then closes them. */
    def close(timeout: Duration): Unit
  }
}

package com.twitter.finagle.thrift {
  import java.io.{DataInputStream, DataOutputStream}

  /** Frames each message: a 4-byte big-endian length, then that many bytes. */
  case class ThriftServerFramedCodec() {
    def read(in: DataInputStream): Array[Byte] = {
      val frame = new Array[Byte](in.readInt())
      in.readFully(frame)
      frame
    }

    def write(out: DataOutputStream, frame: Array[Byte]): Unit = {
      out.writeInt(frame.length)
      out.write(frame)
      out.flush()
    }
  }
}

package com.twitter.finagle.stats {
  /** Collects nothing: nothing in this project reads statistics. */
  class OstrichStatsReceiver
}

package com.twitter.finagle.builder {
  import com.twitter.finagle.{Server, Service}
  import com.twitter.finagle.stats.OstrichStatsReceiver
  import com.twitter.finagle.thrift.ThriftServerFramedCodec
  import com.twitter.util.Duration
  import java.io._
  import java.net.{ServerSocket, Socket, SocketAddress}
  import java.util.concurrent.{ConcurrentHashMap, Executors, TimeUnit}

  case class ServerBuilder(framing: ThriftServerFramedCodec = null, label: String = "server", address: SocketAddress = null) {
    def codec(framing: ThriftServerFramedCodec): ServerBuilder = copy(framing = framing)
    def name(label: String): ServerBuilder = copy(label = label)
    def reportTo(receiver: OstrichStatsReceiver): ServerBuilder = this
    def bindTo(address: SocketAddress): ServerBuilder = copy(address = address)

    /** Listens on the bound address and answers each frame that a connection sends with the service's reply. */
    def build(service: Service[Array[Byte], Array[Byte]]): Server = {
      val listener = new ServerSocket()
      listener.bind(address)
      val connections = ConcurrentHashMap.newKeySet[Socket]()
      val workers = Executors.newCachedThreadPool()
      def serve(socket: Socket): Unit =
        try {
          val in = new DataInputStream(new BufferedInputStream(socket.getInputStream))
          val out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream))
          while (true) framing.write(out, service(framing.read(in)).get())
        } catch {
          case _: Exception => // the peer left, the server closed, or the request was unreadable
        } finally {
          connections.remove(socket)
          socket.close()
        }
      val acceptor = new Thread(() =>
        try {
          while (true) {
            val socket = listener.accept()
            connections.add(socket)
            workers.execute(() => serve(socket))
          }
        } catch {
          case _: Exception => // closed
        }, label)
      acceptor.start()

      new Server {
        def close(timeout: Duration): Unit = {
          listener.close()
          // The socket is released only once the thread blocked in accept has left it.
          acceptor.join()
          workers.shutdown()
          workers.awaitTermination(timeout.inMillis, TimeUnit.MILLISECONDS)
          connections.forEach(_.close())
        }
      }
    }
  }
}
