// Stand-in for the maker's logger.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  def error(message: String): Unit = Logger("job").error(message)
}
