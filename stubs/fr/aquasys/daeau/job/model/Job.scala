// Stand-in for the maker's job models.
package fr.aquasys.daeau.job.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class Job(id: Long, name: String, jobType: String, parameters: String, cron: Option[String])

object Job {
  implicit val format: OFormat[Job] = Json.format[Job]
}

case class JobExecution(id: Long, jobId: Long, date: DateTime, endDate: Option[DateTime], status: String)

object JobExecution {
  implicit val format: OFormat[JobExecution] = Json.format[JobExecution]
}

case class JobFilter(startDate: Option[DateTime], endDate: Option[DateTime], status: Option[String])

object JobFilter {
  implicit val format: OFormat[JobFilter] = Json.format[JobFilter]
}

case class JobLog(id: Long, jobExecutionId: Long, date: DateTime, value: String, status: String)

object JobLog {
  implicit val format: OFormat[JobLog] = Json.format[JobLog]
}
