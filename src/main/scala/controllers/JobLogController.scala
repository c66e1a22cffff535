/*
 * Stores job logs sent on the job topic under the routing key "job.log." followed by an execution
 * id, and answers reads of the logs of one execution and text searches over a job's logs. Messages
 * with other routing keys on the topic are ignored.
 */
package controllers

import controllers.JobController.answer
import domain.JobReadInput
import fr.aquasys.daeau.job.itf.JobLogDao
import fr.aquasys.rabbitmq.api.Topic
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.functional.syntax._
import play.api.libs.json._

@Singleton
class JobLogController @Inject()(implicit jobLogDao: JobLogDao, logUtil: LogUtil) extends Topic {
  override def initTopic(): (String, (String, JsValue) => Unit) =
    (JobRouting.JOB_TOPIC, (routingKey: String, message: JsValue) =>
      if (routingKey.startsWith("job.log."))
        answer(message, ((JsPath \ "value").read[String] and (JsPath \ "status").read[String]).tupled) { case (value, status) =>
          // The text after the prefix must be a number: toLong throws on anything else. The JSON
          // string that answer returns is discarded here.
          Json.toJson(jobLogDao.create(routingKey.stripPrefix("job.log.").toLong, value, status))
        })

  val logRead: Reads[Long] = JobReadInput.executionRead
  val logFindReads = ((JsPath \ "jobId").read[Long] and (JsPath \ "value").read[String]).tupled

  def getAllLogs(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, logRead)(id => Json.toJson(jobLogDao.getByExecution(id)))

  def findLog(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, logFindReads) { case (jobId, value) => Json.toJson(jobLogDao.find(jobId, value)) }
}
