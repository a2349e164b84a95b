// Stand-in for the com.twitter.logging library: only the members this project calls, written from
// those callers; it hands on to java.util.logging.
package com.twitter.logging

class Logger(underlying: java.util.logging.Logger) {
  def info(message: String, items: Any*): Unit = underlying.info(message.format(items: _*))
}

object Logger {
  def get(cls: Class[_]): Logger = new Logger(java.util.logging.Logger.getLogger(cls.getName))
}
