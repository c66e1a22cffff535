/*
 * Tests the running service end to end through the Service helpers, checking RPC answers, messages
 * delivered to worker queues and stored executions. All tests share one application and database,
 * so most give their jobs unique names or ids and check that an id is contained in an answer
 * rather than comparing whole lists. The tests that need exact rows first empty their table by
 * SQL. Topic messages are handled asynchronously, so checks that depend on them poll with
 * eventually.
 */
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.Base64

import Service._
import constants.JobType
import fr.aquasys.daeau.job.itf.{JobDao, JobExecutionDao}
import fr.aquasys.daeau.job.model.Job
import fr.aquasys.rabbitmq.api.constant.JobRouting._
import fr.aquasys.rabbitmq.util.LogUtil
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert._
import org.junit.Test
import util.OnStartupModule
import play.api.db.Database
import play.api.libs.json._

class JobServiceTest {
  @Test def pingAnswers(): Unit = assertEquals("up", (call(PING) \ "status").as[String])

  @Test def createUpdateDelete(): Unit = {
    val job = Service.job("crud")
    assertEquals("other", (update(job, Json.obj("jobType" -> "other")) \ "jobType").as[String])
    call(JOB_DELETED, read(job))
    // After the delete, both read and update answer 404; a create without parameters fails
    // validation and answers 400.
    assertEquals(Seq(404, 404, 400), Seq(call(JOB_READ, read(job)), update(job), call(JOB_CREATED, Json.obj("name" -> "x"))).map(e => (e \ "error").as[Int]))
  }

  @Test def readsByIdTypeQualityAndExecution(): Unit = {
    val (quality, other) = (job("quality", Json.obj("jobType" -> JobType.SEQEAU)), job("other", Json.obj("jobType" -> "other")))
    val execution = execute(other)
    // Maps each of the two ids to whether it appears in the answer for the given routing key.
    def found(key: String) = Seq(quality, other).map(ids(call(key, Json.obj("jobType" -> "other", "user" -> "u"))).contains)
    // The quality read finds only the quality job, the by-type read for "other" finds only the
    // other job, and the all-jobs read finds both.
    assertEquals(Seq(Seq(true, false), Seq(false, true), Seq(true, true)), Seq(JOB_QUALITY_ALL_READ, JOB_ALL_BY_TYPE_READ, JOB_ALL_READ).map(found))
    // \\ gathers the jobId of every nested execution, so the other job's run must appear.
    assertTrue(call(JOB_ALL_FULL_READ, Json.obj("user" -> "u")) \\ "jobId" contains JsNumber(other))
    assertEquals(other, id(call(JOB_FETCH_BY_EXECUTION, Json.obj("jobExecutionId" -> execution))))
    assertEquals("quality", (call(JOB_READ, read(quality)) \ "name").as[String])
  }

  @Test def tableIsSearchedAndPaged(): Unit = {
    // nanoTime makes the names unique across runs, so the search matches only these three jobs.
    val token = System.nanoTime
    val jobs = (1 to 3).map(i => job(s"Étang $token $i"))
    execute(jobs(2))
    // The search is lowercase and has no accent. Page 1 of size 2 over 3 matches holds only the
    // third job, the one that was executed.
    val table = call(JOB_TABLE_READ, Json.obj("searchValue" -> s"etang $token", "page" -> 1, "pageSize" -> 2))
    assertEquals(Seq(JsNumber(3), JsNumber(jobs(2))), Seq(table \ "count", table \ "data" \ 0 \ "lastExecution" \ "jobId").map(_.get))
  }

  @Test def stationsAreLinkedAndUnlinked(): Unit = {
    val link = Json.obj("jobId" -> job("station"), "code" -> s"S${System.nanoTime}", "dataType" -> "piezo")
    call(JOB_HAS_STATION_ADD, link)
    // The station read returns jobs, so the linked job's id must be the only one.
    assertEquals(Seq(link("jobId")), call(JOB_HAS_STATION_READ, link) \\ "id")
    call(JOB_HAS_STATION_REMOVE, link)
    assertEquals(Json.arr(), call(JOB_HAS_STATION_READ, link))
  }

  @Test def chainIsFollowedOnceAndCleared(): Unit = {
    val chain = (1 to 3).map(i => job(s"chain $i"))
    call(JOB_CHAIN_UPDATE, Json.toJson(chain))
    // Pointing the third job back at the first closes a loop; the chain read must still list each
    // job once, in order.
    update(chain(2), Json.obj("nextJobId" -> chain(0)))
    assertEquals(chain, ids(call(JOB_CHAIN_GET, read(chain(0)))))
    call(JOB_CHAIN_CLEAR, Json.toJson(chain))
    // After clearing, the second job's chain holds only itself.
    assertEquals(Seq(chain(1)), ids(call(JOB_CHAIN_GET, read(chain(1)))))
  }

  @Test def executeOverRpcTopicAndManually(): Unit = {
    val worker = Service.worker("worker.execute")
    val job = Service.job("execute", Json.obj("routingKey" -> "worker.execute"))
    val execution = execute(job)
    // The execute message holds exactly jobExecutionId, jobId and parameters.
    assertEquals(Json.obj("jobExecutionId" -> execution, "jobId" -> job), next(worker).as[JsObject] - "parameters")
    publish(JOB_EXECUTE, read(job))
    assertEquals(job, (next(worker) \ "jobId").as[Long])
    // Neither run was completed, so both executions still show "running".
    assertEquals(Seq(JsString("running"), JsString("running")), executions(job) \\ "status")
    // The manual run reaches the worker with the given jobType and adds no execution.
    call(JOB_EXECUTE_MANUALLY, Json.obj("routingKey" -> "worker.execute", "jobType" -> "manual"))
    assertEquals("manual", (next(worker) \ "parameters" \ "jobType").as[String])
  }

  @Test def completionRunsTheChainUnlessError(): Unit = {
    val worker = Service.worker("worker.chain")
    // The first job's next job is routed to the worker.chain queue, so only runs of the second job
    // reach this worker.
    val first = job("first", Json.obj("nextJobId" -> job("second", Json.obj("routingKey" -> "worker.chain"))))
    // Two runs of the first job are completed, first with "error" and then with "done"; only the
    // "done" one should start the second job.
    Seq("error", "done").foreach(status => publish(JOB_EXECUTION_COMPLETE, Json.obj("jobExecutionId" -> execute(first), "status" -> status)))
    assertNotNull(next(worker))
    // A second message must not arrive; the shorter one-second wait returns null.
    assertNull(next(worker, 1))
    // Executions come newest first, so the later "done" run comes before the "error" run.
    assertEquals(Seq(JsString("done"), JsString("error")), executions(first) \\ "status")
  }

  @Test def runningExecutionsAbortedAndReadOnlyForAKnownUser(): Unit = {
    val job = Service.job("abort")
    val (running, over) = (execute(job), execute(job))
    // Calls the controller directly, so the run is completed before the next lines run.
    Service.app.injector.instanceOf[controllers.JobController].complete(Json.obj("jobExecutionId" -> over, "status" -> "done"), Map(), "", "")
    // Sends the whole execution object, as listed for the job, to the abort handler.
    def abort(execution: Long) = call(JOB_EXECUTION_ABORT, executions(job).as[Seq[JsObject]].find(id(_) == execution).get) \ "status"
    assertEquals(Seq(running), ids(call(JOB_EXECUTION_RUNNING_READ, read(job))))
    assertEquals(Seq("aborted", "done"), Seq(running, over).map(abort(_).as[String]))
    // The same read under the user "stranger" answers 403.
    assertEquals(Json.obj("error" -> 403), call(JOB_EXECUTION_RUNNING_READ, read(job), "stranger"))
  }

  @Test def qualityExecutionsByDateAndStatus(): Unit = {
    val executions = Seq(execute(job("q", Json.obj("jobType" -> JobType.QUESU))), execute(job("o")))
    val minuteAgo = System.currentTimeMillis - 60000
    def found(filter: JsObject) = executions.map(ids(call(JOB_EXECUTION_QUALITY_ALL_READ, filter)).contains)
    // From a minute ago with status "running", only the quality run matches. Both runs start after
    // the minute-ago endDate, so that filter finds neither, and neither run is "done".
    assertEquals(Seq(Seq(true, false), Seq(false, false), Seq(false, false)),
      Seq(Json.obj("startDate" -> minuteAgo, "status" -> "running"), Json.obj("endDate" -> minuteAgo), Json.obj("status" -> "done")).map(found))
  }

  @Test def cronIsKeptInStepAndScheduledAtStart(): Unit = {
    val cron = Some("0 * * * * * *")
    val app = Service.app.injector
    // Created through the DAO, bypassing the controller, so this job is scheduled only when
    // OnStartupModule runs next.
    val stored = app.instanceOf[JobDao].create(Job(0, "stored", "t", """{"routingKey":"w","jobType":"t"}""", cron)).id
    new OnStartupModule()(app.instanceOf[JobDao], app.instanceOf[Database], app.instanceOf[LogUtil], app.instanceOf[JobExecutionDao])
    val Seq(created, deleted, unset) = Seq("created", "deleted", "unset").map(job(_, cron = cron))
    call(JOB_DELETED, read(deleted))
    // update sends no cron, so this job should stop running.
    update(unset)
    // Waits for the first run of the created job, then two more seconds so that the other jobs
    // would have run too.
    eventually(executions(created))(_ != Json.arr())
    Thread.sleep(2000)
    // The stored and created jobs ran; the deleted and unset jobs did not.
    assertEquals(Seq(true, true, false, false), Seq(stored, created, deleted, unset).map(executions(_) != Json.arr()))
  }

  @Test def logsAreStoredAndFound(): Unit = {
    val (job, other) = (Service.job("logs"), Service.job("other logs"))
    val execution = execute(job)
    // Two logs go to one execution and one to a run of another job, all through the topic.
    Seq(execution -> "Read 12 lines", execute(other) -> "Read 12 lines", execution -> "Done").foreach { case (e, value) =>
      publish(s"job.log.$e", Json.obj("value" -> value, "status" -> "info"))
    }
    assertEquals(2, eventually(call(JOB_LOG_ALL_READ, Json.obj("jobExecutionId" -> execution)).as[Seq[JsValue]])(_.size == 2).size)
    // "LINES" matches "Read 12 lines" regardless of case, and only within this job's runs, so
    // exactly one value comes back.
    assertEquals(Seq(JsString("Read 12 lines")), call(JOB_LOG_FIND, Json.obj("jobId" -> job, "value" -> "LINES")) \\ "value")
  }

  @Test def fullJobOptions(): Unit = {
    val job = Service.job("full", Json.obj("path" -> Files.createTempDirectory("job").toString))
    // Three runs; only the middle one gets a log.
    val Seq(_, logged, _) = (1 to 3).map(_ => execute(job))
    publish(s"job.log.$logged", Json.obj("value" -> "log", "status" -> "info"))
    // Writes two empty files, b before a; the file list comes back sorted.
    Seq("b", "a").foreach(file => call(JOB_FILE_TO_PROCESS, Json.obj("jobId" -> job, "fileName" -> file, "content" -> "")))
    def full(options: (String, Json.JsValueWrapper)*) = call(JOB_FULL_READ, read(job) ++ Json.obj(options: _*))
    eventually(full("excludeEmpty" -> true) \ "executions" get)(_ != Json.arr())
    // No options give all 3 runs, limit 2 gives 2, and excludeEmpty keeps only the run that has a
    // log.
    assertEquals(Seq(3, 2, 1), Seq(full(), full("limit" -> 2), full("excludeEmpty" -> true)).map(f => (f \ "executions").as[Seq[JsValue]].size))
    // Log values appear only with showHistory.
    assertEquals(Seq(Seq(JsString("log")), Nil), Seq(full("showHistory" -> true), full()).map(_ \\ "value"))
    assertEquals(Json.arr("a"), (full("fileLimit" -> 1) \ "files").get)
  }

  @Test def filesAreExportedAndJobsListedForArchiving(): Unit = {
    val folder = Files.createTempDirectory("job")
    val (job, noPath) = (Service.job("export", Json.obj("path" -> folder.toString)), Service.job("no path"))
    call(JOB_FILE_TO_PROCESS, Json.obj("jobId" -> job, "fileName" -> "a.txt", "content" -> "aGVsbG8="))
    val workbook = new HSSFWorkbook()
    val sheet = workbook.createSheet()
    (0 to 1).foreach(i => sheet.createRow(i * 2).createCell(0).setCellValue(i))
    sheet.getRow(0).createCell(2).setCellValue(true)
    workbook.write(new FileOutputStream(folder.resolve("b.xls").toFile))
    // Export order is by file name, so the text file comes before b.xls.
    assertEquals(Seq("hello\n", "0.0;;true\n\n1.0"), (call(JOB_EXPORT, read(job)) \\ "content").map(c => new String(Base64.getDecoder.decode(c.as[String]))))
    // The job without a path is left out of the archiving list, and exporting it answers 404.
    assertEquals(Seq(true, false), Seq(job, noPath).map(ids(call(JOB_LIST_ARCHIVE)).contains))
    assertEquals(Json.obj("error" -> 404), call(JOB_EXPORT, read(noPath)))
  }

  /**
   * Runs raw SQL on the application's own database.
   */
  private def sql(statement: String) = app.injector.instanceOf[Database].withConnection(_.createStatement.execute(statement))

  @Test def historyInWindowSortedByMostRelevantDate(): Unit = {
    // Empties the table first, so the answer can hold only these five rows.
    sql("""DELETE FROM qesout_journal; INSERT INTO qesout_journal VALUES (1, 'A', '2024-01-10', NULL, NULL, 's', false),
      (2, 'B', '2024-01-01', '2024-01-05', NULL, 's', false), (3, 'C', '2024-01-02', NULL, '2024-01-20', 's', false),
      (4, 'D', '2024-01-03', NULL, NULL, 's', true), (5, 'E', '2023-06-01', NULL, NULL, 's', false)""")
    assertEquals(Seq(2, 1, 3), ids(call(JOB_QESOUT_HISTORY_READ, Json.obj("startDate" -> "2024-01-01T00:00:00", "endDate" -> "2024-02-01T00:00:00"))))
  }

  @Test def exportOverviewFiltersColoursAndCounts(): Unit = {
    sql("""DELETE FROM qesout_export_overview; INSERT INTO qesout_export_overview
      (station_id, name, export_date, export_status, ack_date, ack_status, last_exec_date, last_exec_status)
      VALUES (1, 'Étang', '2024-06-09', 1, '2024-06-08', 5, NULL, NULL), (2, 'Lac', '2024-06-05', 2, NULL, NULL, NULL, NULL),
      (3, 'Lac', '2024-06-03', 1, '2024-06-04', NULL, NULL, NULL), (4, 'Lac', '2024-06-01', 1, NULL, NULL, '2024-06-09', 9),
      (5, 'Lac', '2024-01-01', 1, NULL, NULL, NULL, NULL)""")
    def overview(filter: (String, Json.JsValueWrapper)*) = call(JOB_EXPORT_OVERVIEW,
      Json.obj("date" -> "2024-06-10T00:00:00", "nbDaysWarning" -> 3, "nbDaysError" -> 7) ++ Json.obj(filter: _*))
    def stations(answer: JsValue) = (answer \\ "stationId").map(_.as[Int])
    val all = overview()
    // Counts by colour, with the lines removed for the comparison; station 5 appears in none of
    // the results.
    assertEquals(Json.obj("red" -> 1, "orange" -> 2, "green" -> 1), all.as[JsObject] - "lines")
    assertEquals(Seq(JsTrue, JsFalse), all \\ "exportAfterAck")
    assertEquals(Seq(Seq(1, 2, 3, 4), Seq(4), Seq(2, 3), Seq(1), Seq(2), Seq(1), Seq(4), Seq(1)),
      Seq(all, overview("color" -> "red"), overview("color" -> "orange"), overview("color" -> "green"), overview("exportStatus" -> 2),
        overview("ackStatus" -> 5), overview("lastExecStatus" -> 9), overview("searchValue" -> "ETANG")).map(stations))
    // Leaving out nbDaysError fails validation and answers 400.
    assertEquals(Json.obj("error" -> 400), call(JOB_EXPORT_OVERVIEW, Json.obj("date" -> "2024-06-10T00:00:00", "nbDaysWarning" -> 3)))
  }
}
