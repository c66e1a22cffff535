// Stand-in for the maker's job DAOs: SQL on the tables of conf/schema.sql through Play's Database.
package fr.aquasys.daeau.job.itf

import anorm._
import anorm.JodaParameterMetaData._
import anorm.Macro.ColumnNaming
import constants.JobType
import fr.aquasys.daeau.job.model._
import javax.inject.Inject
import play.api.db.Database

class JobDao @Inject()(database: Database) {
  private val parser = Macro.namedParser[Job](ColumnNaming.SnakeCase)

  def getAll: Seq[Job] = database.withConnection(implicit c => SQL"SELECT * FROM job ORDER BY id".as(parser.*))

  def get(id: Long): Option[Job] = database.withConnection(implicit c => SQL"SELECT * FROM job WHERE id = $id".as(parser.singleOpt))

  def create(job: Job): Job = database.withConnection(implicit c =>
    SQL"INSERT INTO job(name, job_type, parameters, cron) VALUES (${job.name}, ${job.jobType}, ${job.parameters}, ${job.cron}) RETURNING *".as(parser.single))

  def update(job: Job): Option[Job] = database.withConnection(implicit c =>
    SQL"UPDATE job SET name = ${job.name}, job_type = ${job.jobType}, parameters = ${job.parameters}, cron = ${job.cron} WHERE id = ${job.id} RETURNING *".as(parser.singleOpt))

  def delete(id: Long): Option[Job] = database.withConnection(implicit c => SQL"DELETE FROM job WHERE id = $id RETURNING *".as(parser.singleOpt))

  def getByStation(code: String, dataType: String): Seq[Job] = database.withConnection(implicit c =>
    SQL"SELECT j.* FROM job j JOIN job_has_station s ON s.job_id = j.id WHERE s.code = $code AND s.data_type = $dataType".as(parser.*))

  def addStation(jobId: Long, code: String, dataType: String): Int = database.withConnection(implicit c =>
    SQL"INSERT INTO job_has_station(job_id, code, data_type) VALUES ($jobId, $code, $dataType)".executeUpdate())

  def removeStation(jobId: Long, code: String, dataType: String): Int = database.withConnection(implicit c =>
    SQL"DELETE FROM job_has_station WHERE job_id = $jobId AND code = $code AND data_type = $dataType".executeUpdate())
}

class JobExecutionDao @Inject()(database: Database) {
  private val parser = Macro.namedParser[JobExecution](ColumnNaming.SnakeCase)

  def get(id: Long): Option[JobExecution] = database.withConnection(implicit c => SQL"SELECT * FROM job_execution WHERE id = $id".as(parser.singleOpt))

  def getByJobId(jobId: Long, limit: Option[Int]): Seq[JobExecution] = database.withConnection(implicit c =>
    SQL"SELECT * FROM job_execution WHERE job_id = $jobId ORDER BY date DESC, id DESC LIMIT $limit".as(parser.*))

  def getRunningExecutions(jobId: Long): Seq[JobExecution] = database.withConnection(implicit c =>
    SQL"SELECT * FROM job_execution WHERE job_id = $jobId AND end_date IS NULL ORDER BY date DESC, id DESC".as(parser.*))

  def getAllQualityExecutions(filter: JobFilter): Seq[JobExecution] = database.withConnection(implicit c =>
    SQL"""SELECT e.* FROM job_execution e JOIN job j ON j.id = e.job_id WHERE j.job_type IN (${JobType.QUALITY_TYPES})
      AND (${filter.startDate}::timestamp IS NULL OR e.date >= ${filter.startDate}) AND (${filter.endDate}::timestamp IS NULL OR e.date <= ${filter.endDate})
      AND (${filter.status}::text IS NULL OR e.status = ${filter.status}) ORDER BY e.date DESC, e.id DESC""".as(parser.*))

  def create(jobId: Long): JobExecution = database.withConnection(implicit c =>
    SQL"INSERT INTO job_execution(job_id, date, status) VALUES ($jobId, now(), 'running') RETURNING *".as(parser.single))

  def end(id: Long, status: String): Int = database.withConnection(implicit c =>
    SQL"UPDATE job_execution SET end_date = now(), status = $status WHERE id = $id AND end_date IS NULL".executeUpdate())
}

class JobLogDao @Inject()(database: Database) {
  private val parser = Macro.namedParser[JobLog](ColumnNaming.SnakeCase)

  def create(jobExecutionId: Long, value: String, status: String): Int = database.withConnection(implicit c =>
    SQL"INSERT INTO job_log(job_execution_id, date, value, status) VALUES ($jobExecutionId, now(), $value, $status)".executeUpdate())

  def getByExecution(jobExecutionId: Long): Seq[JobLog] = database.withConnection(implicit c =>
    SQL"SELECT * FROM job_log WHERE job_execution_id = $jobExecutionId ORDER BY date, id".as(parser.*))

  def find(jobId: Long, text: String): Seq[JobLog] = database.withConnection(implicit c =>
    SQL"""SELECT l.* FROM job_log l JOIN job_execution e ON e.id = l.job_execution_id
      WHERE e.job_id = $jobId AND l.value ILIKE ${"%" + text + "%"} ORDER BY l.date, l.id""".as(parser.*))
}
