/*
 * Routes RabbitMQ messages to the job controllers. initTopic returns the job topic name and a
 * handler that maps each routing key to a job action. initRPC2 returns the configuration, the RPC
 * queue and exchange names, and a table that binds each RPC routing key to a controller method and
 * an optional class. Every bound method has the same shape: it takes the JSON message, a map and
 * two strings, and returns a String reply. The injected controllers are the only state held, and
 * the Topic and RPC2 traits call these two methods to get the wiring.
 */
package controllers

import controllers.qesout.{ExportOverviewInput, JobQesoutController}
import domain.{JobInput, JobParameter, JobReadInput}
import fr.aquasys.daeau.job.model.{JobExecution, JobFilter}
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, Topic}
import fr.aquasys.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import jobTable.JobTableInput
import play.api.Configuration
import play.api.libs.json.JsValue

import scala.collection.immutable.HashMap

/**
  * Topic and rpc controller for jobs
  */
@Singleton
class JobServiceController @Inject()(implicit jobExecutionController: JobExecutionController,
                                     jobLogController: JobLogController, jobQesoutController: JobQesoutController,
                                     jobController: JobController, configuration: Configuration,
                                     logUtil: LogUtil) extends Topic with RPC2 {

  /**
   * The returned pair is the topic name and a callback. The callback returns Unit, so the String
   * results of the controller calls it makes are discarded and nothing goes back to the publisher.
   */
  override def initTopic(): (String, (String, JsValue) => Unit) =
    (JobRouting.JOB_TOPIC, (routingKey : String, message : JsValue) => {
      // Cases are tried from top to bottom, and the JobRouting constants are compared by equality,
      // so the exact keys are checked before the "job.log." prefix. For example, a key "job.log.x"
      // matches neither constant, reaches the prefix case and does nothing.
      routingKey match {
        // A topic message brings no map of its own, so an empty HashMap is passed and the two
        // strings are fixed to "WEB" and "JOB_USER". The same execute method is also bound to the
        // JOB_EXECUTE_RPC route, where its reply is returned to the caller.
        case JobRouting.JOB_EXECUTE => jobController.execute(message, HashMap(), "WEB", "JOB_USER")
        // Completion notices get the same empty map and the same fixed "WEB" and "JOB_USER"
        // arguments as execution messages, and their reply string is also dropped.
        case JobRouting.JOB_EXECUTION_COMPLETE => jobController.complete(message, HashMap(), "WEB", "JOB_USER")
        // log messages are ignored here
        case job_log if job_log != null && job_log.startsWith("job.log.") =>
        // Any other key is written to the error log with the key appended, and the message is then
        // dropped without being thrown.
        case _: String => logUtil.error("Bad routing key : " + routingKey)
      }
    })

  /**
    * @return List of rpc declaration
    */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, JobRouting.JOB_RPC, JobRouting.JOB_EXCHANGE, Seq(
    (jobController.getAll, JobRouting.JOB_ALL_READ, Some(jobController.jobAllRead.getClass), None),
    (jobController.getJobTable, JobRouting.JOB_TABLE_READ, Some(JobTableInput.format.getClass), None),
    (jobController.getFullJobs, JobRouting.JOB_ALL_FULL_READ, Some(JobReadInput.userRead.getClass), None),
    (jobController.getJobsByType, JobRouting.JOB_ALL_BY_TYPE_READ, Some(JobReadInput.jobTypeRead.getClass), None),
    (jobController.get, JobRouting.JOB_READ, Some(JobReadInput.defaultReads.getClass), None),
    (jobController.getFullJob, JobRouting.JOB_FULL_READ, Some(JobReadInput.jobFullRead.getClass), None),
    (jobController.export, JobRouting.JOB_EXPORT, Some(JobReadInput.defaultReads.getClass), None),
    (jobController.delete, JobRouting.JOB_DELETED, Some(JobReadInput.defaultReads.getClass), None),
    (jobController.update, JobRouting.JOB_UPDATED, Some(JobInput.getClass), None),
    (jobController.create, JobRouting.JOB_CREATED, Some(JobInput.getClass), None),
    (jobController.getJobsWithStation, JobRouting.JOB_HAS_STATION_READ, Some(jobController.codeAndDataTypeReads.getClass), None),
    (jobController.addStationToJob, JobRouting.JOB_HAS_STATION_ADD, Some(jobController.jobHasStationRead.getClass), None),
    (jobController.removeStationFromJob, JobRouting.JOB_HAS_STATION_REMOVE, Some(jobController.jobHasStationRead.getClass), None),
    (jobController.execute, JobRouting.JOB_EXECUTE_RPC, Some(JobReadInput.defaultReads.getClass), None),
    (jobController.executeManually, JobRouting.JOB_EXECUTE_MANUALLY, Some(JobParameter.getClass), None),
    (jobController.abortExecution, JobRouting.JOB_EXECUTION_ABORT, Some(JobExecution.getClass), None),
    (jobExecutionController.getRunningExecutions, JobRouting.JOB_EXECUTION_RUNNING_READ, Some(JobInput.getClass), None),
    (jobExecutionController.getExecutions, JobRouting.JOB_EXECUTION_ALL_READ, Some(jobExecutionController.jobRead.getClass), None),
    (jobLogController.getAllLogs, JobRouting.JOB_LOG_ALL_READ, Some(jobLogController.logRead.getClass), None),
    (jobQesoutController.getQesoutHistory, JobRouting.JOB_QESOUT_HISTORY_READ, Some(jobQesoutController.datesRead.getClass), None),
    (jobQesoutController.getExportOverview, JobRouting.JOB_EXPORT_OVERVIEW, Some(ExportOverviewInput.getClass), None),
    (jobLogController.findLog, JobRouting.JOB_LOG_FIND, Some(jobLogController.logFindReads.getClass), None),
    (jobController.getJobChain, JobRouting.JOB_CHAIN_GET, Some(JobReadInput.defaultReads.getClass), None),
    (jobController.updateChain, JobRouting.JOB_CHAIN_UPDATE, Some(jobController.updateChainReads.getClass()), None),
    (jobController.clearChain, JobRouting.JOB_CHAIN_CLEAR, Some(jobController.updateChainReads.getClass()), None),
    (jobController.putFileToProcess, JobRouting.JOB_FILE_TO_PROCESS, Some(jobController.toProcessRead.getClass), None),
    (jobController.getJobByJobExecutionId, JobRouting.JOB_FETCH_BY_EXECUTION, Some(jobController.fetchByExecution.getClass), None),
    (jobExecutionController.getAllQualityExecutions, JobRouting.JOB_EXECUTION_QUALITY_ALL_READ, Some(JobFilter.getClass), None),
    (jobController.getAllQualityJob, JobRouting.JOB_QUALITY_ALL_READ, None, None),
    (jobController.getJobForArchiving, JobRouting.JOB_LIST_ARCHIVE, None, None)
  ))
}
