// Stand-in for the com.twitter.conversions library: only the members this project calls, written
// from those callers.
package com.twitter.conversions

import com.twitter.util.Duration
import java.util.concurrent.TimeUnit

object time {
  implicit class RichWholeNumber(n: Int) {
    def seconds: Duration = Duration(n, TimeUnit.SECONDS)
  }
}
