/*
 * Answers job-execution queries: each public method validates an incoming JSON message, asks
 * JobExecutionDao for executions and returns the result serialized as a JSON string. Invalid input
 * becomes a 400 error object instead of an exception. getRunningExecutions also looks the calling
 * user up through UserDao and answers 403 when that lookup reports an error.
 */
package controllers

import javax.inject.{Inject, Singleton}

import domain.JobReadInput
import fr.aquasys.daeau.job.itf._
import fr.aquasys.daeau.job.model.JobFilter
import fr.aquasys.rabbitmq.util.ErrorUtil
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import rpc.UserDao

@Singleton
class JobExecutionController @Inject() (implicit jobExecutionDao: JobExecutionDao, logUtil: LogUtil, userDao: UserDao) {
  /**
   * Reads a required Long "jobId" and an optional Int "limit" into a tuple, e.g. {"jobId": 5}
   * gives (5, None); a missing jobId fails validation.
   */
  val jobRead = (
    (JsPath \ "jobId").read[Long] and
      (JsPath \ "limit").readNullable[Int]
    ).tupled

  def getExecutions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // Unlike the other methods, a failure here returns the validation details through ErrorUtil
    // rather than logging them.
    message.validate(jobRead).fold(
      err => ErrorUtil.jsonError("Error validate Json to get job executions :\n" + JsError.toJson(err).toString(), 400),
      jobRead => Json.toJson(jobExecutionDao.getByJobId(jobRead._1, jobRead._2)).toString()
    )
  }

  def getRunningExecutions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(JobReadInput.defaultReads).fold(
      err => {
        logUtil.error("Error validate Json to get job :\n" + JsError.toJson(err).toString())
        Json.obj("error" -> 400).toString()
      },
      info => {
        // the user checked is the one the request is made by
        val (jobId, _) = info
        val authorization = userDao.get(user)
        // Access depends only on the lookup having no error; the second input value is ignored.
        if(authorization.error.isEmpty)
          Json.toJson(jobExecutionDao.getRunningExecutions(jobId)).toString()
        else
          Json.obj("error" -> 403).toString()
      }
    )
  }

  def getAllQualityExecutions(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[JobFilter].fold(
      err => {
        logUtil.error("Error validate Json to get quality execution :\n" + JsError.toJson(err).toString())
        Json.obj("error" -> 400).toString()
      },
      jobFilter =>
        Json.toJson(jobExecutionDao.getAllQualityExecutions(jobFilter)).toString()
    )
  }

}
