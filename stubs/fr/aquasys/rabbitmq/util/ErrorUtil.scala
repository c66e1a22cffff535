// Stand-in for the maker's error answers: logs the message and answers {"error": code}.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(message: String, code: Int): String = {
    new LogUtil().error(message)
    Json.obj("error" -> code).toString()
  }
}
