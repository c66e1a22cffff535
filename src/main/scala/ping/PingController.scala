/*
 * Registers a single RPC handler on the job RPC queue and exchange. ping ignores the message,
 * headers, module and user, and answers status "up" with the current time formatted by
 * datetimeFormat.
 */
package ping

import fr.aquasys.rabbitmq.api.RPC2
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.Configuration
import play.api.libs.json.{JsValue, Json}

@Singleton
class PingController @Inject()(configuration: Configuration) extends RPC2 {
  override def initRPC2() = (configuration, JobRouting.JOB_RPC, JobRouting.JOB_EXCHANGE, Seq((ping _, JobRouting.PING, None, None)))

  def ping(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    Json.obj("status" -> "up", "date" -> DateTime.now).toString()
}
