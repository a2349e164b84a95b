package net.mimebex.kestrel.thrift

import com.twitter.scrooge.ThriftStruct
import org.apache.thrift.protocol._

/**
 * A struct of the service. write puts out its fields between the struct's begin and the STOP field,
 * with the descriptors that its codec object declares.
 */
abstract class KestrelStruct(desc: TStruct) extends ThriftStruct {
  protected def writeFields(oprot: TProtocol): Unit = ()

  def write(oprot: TProtocol): Unit = {
    oprot.writeStructBegin(desc)
    writeFields(oprot)
    oprot.writeFieldStop()
    oprot.writeStructEnd()
  }

  /** A None, or an Option of a null, is not written, so the decoder leaves that field at its default. */
  protected def writeField[A](oprot: TProtocol, field: TField, value: Option[A])(writeValue: A => Unit): Unit =
    value.foreach { v =>
      oprot.writeFieldBegin(field)
      writeValue(v)
      oprot.writeFieldEnd()
    }
}
