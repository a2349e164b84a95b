// Stand-in for the com.twitter.util library: only the members this project calls, written from
// those callers. A Future here holds a result that is already computed, a value or a failure.
package com.twitter.util

import java.util.concurrent.TimeUnit
import scala.util.{Success, Try}

final class Future[+A] private (private val result: Try[A]) {
  def map[B](f: A => B): Future[B] = new Future(result.map(f))
  def flatMap[B](f: A => Future[B]): Future[B] = new Future(result.flatMap(f(_).result))
  def handle[B >: A](rescue: PartialFunction[Throwable, B]): Future[B] = new Future(result.recover(rescue))
  /** The value, or the failure thrown. */
  def get(): A = result.get
}

object Future {
  /** Runs f, keeping what it returns or throws. */
  def apply[A](f: => A): Future[A] = new Future(Try(f))
  def value[A](a: A): Future[A] = new Future(Success(a))
}

case class Duration(value: Long, unit: TimeUnit) {
  def inMillis: Long = unit.toMillis(value)
}
