/*
 * Serves job requests that arrive as JSON messages and return JSON text, stored through jobDao,
 * jobExecutionDao and jobLogDao. Every handler except getAllQualityJob and getJobForArchiving
 * parses its input through answer, which turns bad input into {"error":400}; a lookup that finds
 * nothing gives notFound. Creating, updating and deleting a job also updates ScheduledJobs, so the
 * schedule matches the stored jobs. A run creates an execution and publishes the job parameters;
 * complete ends an execution and starts the job named by nextJobId, so a chain advances one link
 * per completed run. The routing key, path and nextJobId all come from the parameters JSON text,
 * decoded by JobParameter.fromJob.
 */
package controllers

import java.io.File
import java.nio.file.{Files, Paths}
import java.util.Base64

import constants.JobType
import domain.{JobInput, JobParameter, JobReadInput}
import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao, JobLogDao}
import fr.aquasys.daeau.job.model.{Job, JobExecution}
import fr.aquasys.rabbitmq.api.RabbitMQ
import fr.aquasys.rabbitmq.api.constant.JobRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import javax.inject.{Inject, Singleton}
import job.AbstractFormat
import jobTable.JobTableInput
import util.ScheduledJobs
import util.file.FileToBase64
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.annotation.tailrec

@Singleton
class JobController @Inject()(implicit jobDao: JobDao, jobExecutionDao: JobExecutionDao, jobLogDao: JobLogDao, logUtil: LogUtil) {
  import JobController._

  val jobAllRead: Reads[String] = JobReadInput.userRead
  /**
   * Pair of station code and data type, read by getJobsWithStation; the three-field
   * jobHasStationRead adds the job id for linking and unlinking.
   */
  val codeAndDataTypeReads = ((JsPath \ "code").read[String] and (JsPath \ "dataType").read[String]).tupled
  val jobHasStationRead = ((JsPath \ "jobId").read[Long] and (JsPath \ "code").read[String] and (JsPath \ "dataType").read[String]).tupled
  val updateChainReads: Reads[Seq[Long]] = Reads.seq[Long]
  val toProcessRead = ((JsPath \ "jobId").read[Long] and (JsPath \ "fileName").read[String] and (JsPath \ "content").read[String]).tupled
  val fetchByExecution: Reads[Long] = JobReadInput.executionRead

  def getAll(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, jobAllRead)(_ => Json.toJson(jobDao.getAll))

  def get(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // read._1 is the job id; an unknown id answers notFound.
    answer(message, JobReadInput.defaultReads)(read => jobDao.get(read._1).fold(notFound)(Json.toJson(_)))

  def getJobsByType(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Every job is loaded and the type is matched in memory, with no query by type.
    answer(message, JobReadInput.jobTypeRead)(read => Json.toJson(jobDao.getAll.filter(_.jobType == read._1)))

  def getFullJobs(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Each job gains an "executions" array holding all its runs (limit None), which costs one
    // execution query per job.
    answer(message, JobReadInput.userRead)(_ => Json.toJson(jobDao.getAll.map(job =>
      Json.toJson(job).as[JsObject] + ("executions" -> Json.toJson(jobExecutionDao.getByJobId(job.id, None))))))

  def getAllQualityJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Ignores the message and skips answer, so this handler never answers 400.
    Json.toJson(jobDao.getAll.filter(job => JobType.QUALITY_TYPES.contains(job.jobType))).toString()

  def getJobByJobExecutionId(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Two lookups, execution then its job; if either is missing the answer is notFound.
    answer(message, fetchByExecution)(id => jobExecutionDao.get(id).flatMap(execution => jobDao.get(execution.jobId)).fold(notFound)(Json.toJson(_)))

  def getJobTable(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, JobTableInput.format) { input =>
      // A filter left as None matches every job, since forall on None is true. The search compares
      // normalized strings; the tests rely on this to match "etang" against a job named "Étang".
      val jobs = jobDao.getAll.filter(job => input.jobType.forall(_ == job.jobType) &&
        input.searchValue.forall(search => StringUtil.normalizeString(job.name).contains(StringUtil.normalizeString(search))))
      // count is taken before paging, and page starts at zero: with 3 matches, page 1 and pageSize
      // 2 give slice(2, 4), so data holds only the third job. lastExecution is the newest run,
      // fetched with limit Some(1).
      Json.obj("count" -> jobs.size, "data" -> jobs.slice(input.page * input.pageSize, (input.page + 1) * input.pageSize).map(job =>
        Json.toJson(job).as[JsObject] + ("lastExecution" -> Json.toJson(jobExecutionDao.getByJobId(job.id, Some(1)).headOption))))
    }

  def getFullJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // The second field, the user, is ignored; limit, excludeEmpty, fileLimit and showHistory are
    // all optional.
    answer(message, JobReadInput.jobFullRead) { case (id, _, limit, excludeEmpty, fileLimit, showHistory) =>
      jobDao.get(id).fold(notFound) { job =>
        // Logs are loaded for every execution even when they are not shown, because excludeEmpty
        // needs them. Empty executions are dropped only when excludeEmpty is Some(true); logs are
        // attached only when showHistory is Some(true).
        val executions = jobExecutionDao.getByJobId(id, limit).map(execution => (execution, jobLogDao.getByExecution(execution.id)))
          .filter(read => !excludeEmpty.contains(true) || read._2.nonEmpty)
          .map { case (execution, logs) => Json.toJson(execution).as[JsObject] ++ (if (showHistory.contains(true)) Json.obj("logs" -> logs) else Json.obj()) }
        // Lists the file names in the job's path, sorted by name. A job with no path, or a
        // directory that File.list cannot read (it returns null), gives an empty list.
        val files = JobParameter.fromJob(job).path.flatMap(path => Option(new File(path).list())).fold(Seq[String]())(_.toSeq.sorted)
        // With no fileLimit every file is kept; fileLimit 1 over sorted ["a","b"] gives ["a"].
        Json.toJson(job).as[JsObject] ++ Json.obj("executions" -> executions, "files" -> files.take(fileLimit.getOrElse(files.size)))
      }
    }

  def create(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, JobInput.reads) { input =>
      // The 0 id is ignored because the database assigns the id; the returned job carries the real
      // id, which is the one scheduled.
      val job = jobDao.create(input.toJob(0))
      ScheduledJobs.insert(job.id, job)
      Json.toJson(job)
    }

  def update(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // An input without id, or an id matching no job, answers notFound and leaves the schedule
    // unchanged.
    answer(message, JobInput.reads)(input => input.id.flatMap(id => jobDao.update(input.toJob(id))).fold(notFound) { job =>
      ScheduledJobs.update(job)
      Json.toJson(job)
    })

  def delete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Removes the row first, then drops the returned job's id from the schedule; an unknown id
    // changes neither.
    answer(message, JobReadInput.defaultReads)(read => jobDao.delete(read._1).fold(notFound) { job =>
      ScheduledJobs.delete(job.id)
      Json.toJson(job)
    })

  def getJobsWithStation(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, codeAndDataTypeReads)(read => Json.toJson(jobDao.getByStation(read._1, read._2)))

  def addStationToJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, jobHasStationRead) { case (jobId, code, dataType) =>
      // Checks that the job exists before linking; removeStationFromJob does no such check and
      // just returns the count of deleted links.
      jobDao.get(jobId).fold(notFound)(_ => Json.toJson(jobDao.addStation(jobId, code, dataType)))
    }

  def removeStationFromJob(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, jobHasStationRead) { case (jobId, code, dataType) => Json.toJson(jobDao.removeStation(jobId, code, dataType)) }

  def execute(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Answers the new execution record, not the job.
    answer(message, JobReadInput.defaultReads)(read => jobDao.get(read._1).fold(notFound)(job => Json.toJson(AbstractFormat.execute(job))))

  def executeManually(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, JobParameter.reads) { parameters =>
      // Publishes the parameters as given, with no stored execution, so the message has no
      // jobExecutionId or jobId.
      RabbitMQ.publish(JobRouting.JOB_EXCHANGE, parameters.routingKey, Json.obj("parameters" -> parameters))
      Json.toJson(parameters)
    }

  def complete(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, (JobReadInput.executionRead and (JsPath \ "status").read[String]).tupled) { case (id, status) =>
      // The end is written before the read, so the answer shows the execution as it stands after
      // this call.
      jobExecutionDao.end(id, status)
      jobExecutionDao.get(id).fold(notFound) { execution =>
        // Any status other than "error" starts the next job; a missing nextJobId, or a next job
        // that no longer exists, starts nothing.
        if (status != "error")
          jobDao.get(execution.jobId).flatMap(JobParameter.fromJob(_).nextJobId).flatMap(jobDao.get).foreach(AbstractFormat.execute(_))
        Json.toJson(execution)
      }
    }

  def abortExecution(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, JobExecution.format) { execution =>
      // Only the id of the parsed execution is used, and the execution is then read again; the
      // tests expect an execution that has already ended to keep its status.
      jobExecutionDao.end(execution.id, "aborted")
      jobExecutionDao.get(execution.id).fold(notFound)(Json.toJson(_))
    }

  def getJobChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // An empty chain means the first id matched no job.
    answer(message, JobReadInput.defaultReads)(read => chain(Some(read._1), Nil) match {
      case Nil => notFound
      case jobs => Json.toJson(jobs)
    })

  /**
   * Follows nextJobId from job to job and stops at a missing id, an unknown job or an id already
   * collected. A loop such as 1→2→3→1 therefore returns [1,2,3], each job once.
   */
  @tailrec private def chain(id: Option[Long], jobs: Seq[Job]): Seq[Job] =
    id.filterNot(next => jobs.exists(_.id == next)).flatMap(jobDao.get) match {
      case Some(job) => chain(JobParameter.fromJob(job).nextJobId, jobs :+ job)
      case None => jobs
    }

  /**
   * Rewrites only nextJobId inside the stored parameters JSON; gives None when the job is missing
   * or the update finds no row.
   */
  private def setNextJob(id: Long, next: Option[Long]): Option[Job] = jobDao.get(id).flatMap(job =>
    jobDao.update(job.copy(parameters = Json.toJson(JobParameter.fromJob(job).copy(nextJobId = next)).toString())))

  def updateChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Links each id to the next and the last to None: [1,2,3] gives (1,Some(2)), (2,Some(3)),
    // (3,None). Unknown ids are left out of the answer, and an empty list gives an empty answer.
    answer(message, updateChainReads)(ids => Json.toJson(ids.zip(ids.drop(1).map(Some(_)) :+ None).flatMap((setNextJob _).tupled)))

  def clearChain(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Sets nextJobId to None on each listed job, breaking all links from them.
    answer(message, updateChainReads)(ids => Json.toJson(ids.flatMap(setNextJob(_, None))))

  def putFileToProcess(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    answer(message, toProcessRead) { case (jobId, fileName, content) =>
      // Decodes the base64 content and writes it under fileName in the job's path, replacing any
      // file with that name, then answers the written path. Content that is not valid base64 makes
      // the decoder throw instead of answering 400.
      jobDao.get(jobId).flatMap(JobParameter.fromJob(_).path).fold(notFound)(path =>
        Json.toJson(Files.write(Paths.get(path, fileName), Base64.getDecoder.decode(content)).toString))
    }

  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Exports only regular files, sorted by name, each with base64 content; names ending in ".xls"
    // go through xlsConvert. A directory that cannot be listed gives an empty array.
    answer(message, JobReadInput.defaultReads)(read => jobDao.get(read._1).flatMap(JobParameter.fromJob(_).path).fold(notFound)(path =>
      Json.toJson(Option(new File(path).listFiles()).toSeq.flatten.filter(_.isFile).sortBy(_.getName).map(file => Json.obj("name" -> file.getName,
        "content" -> (if (file.getName.endsWith(".xls")) FileToBase64.xlsConvert(file.getPath) else FileToBase64.simpleConvert(file.getPath)))))))

  def getJobForArchiving(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Jobs without a path are left out; the message is ignored.
    Json.toJson(jobDao.getAll.flatMap(job => JobParameter.fromJob(job).path.map(path => Json.obj("id" -> job.id, "name" -> job.name, "path" -> path)))).toString()
}

object JobController {
  val notFound: JsValue = Json.obj("error" -> 404)

  /**
   * Validation errors are logged and answered as {"error":400}; exceptions thrown inside f are not
   * caught here.
   */
  def answer[T](message: JsValue, reads: Reads[T])(f: T => JsValue)(implicit logUtil: LogUtil): String =
    message.validate(reads).fold(
      err => {
        logUtil.error("Error validate Json :\n" + JsError.toJson(err).toString())
        Json.obj("error" -> 400).toString()
      },
      f(_).toString()
    )
}
