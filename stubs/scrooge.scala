// Stand-in for the com.twitter.scrooge library: only the members this project calls, written from
// those callers. The Thrift encoding itself is libthrift's.
package com.twitter.scrooge

import org.apache.thrift.protocol.TProtocol

/** A struct that writes itself to a Thrift protocol. */
trait ThriftStruct {
  def write(oprot: TProtocol): Unit
}

/** Reads and writes the struct T. */
trait ThriftStructCodec[T] {
  def decoder: TProtocol => T
  def encoder: (T, TProtocol) => Unit
}
