/*
 * Job data read from JSON, turned into a Job that copies jobType from its parameters and stores
 * the parameters as JSON text.
 */
package domain

import fr.aquasys.daeau.job.model.Job
import play.api.libs.json.{Json, Reads}

case class JobInput(id: Option[Long], name: String, cron: Option[String], parameters: JobParameter) {
  def toJob(id: Long): Job = Job(id, name, parameters.jobType, Json.toJson(parameters).toString(), cron)
}

object JobInput {
  implicit val reads: Reads[JobInput] = Json.reads[JobInput]
}
