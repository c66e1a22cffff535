/*
 * Holds a job's settings, read from and written to JSON, where only routingKey and jobType are
 * required and every Option field may be absent.
 */
package domain

import fr.aquasys.daeau.job.model.Job
import play.api.libs.json.{ Json, Reads, Writes }

case class JobParameter(
    routingKey: String,
    jobType: String,
    message: Option[String],
    path: Option[String],
    pathType: Option[String],
    propertiesFile: Option[Boolean],
    parameters: Option[Seq[String]],
    filters: Option[Seq[String]],
    dataTypes: Option[Seq[String]],
    alertTypes: Option[Seq[String]],
    emails: Option[Seq[String]],
    emailsAlert: Option[Seq[String]],
    contactsIds: Option[Seq[Int]],
    nextJobId: Option[Long])

object JobParameter {
  /**
   * The macro reader maps a missing or null Option field to None.
   */
  implicit val reads: Reads[JobParameter] = Json.reads[JobParameter]
  implicit val writes: Writes[JobParameter] = Json.writes[JobParameter]

  /**
   * Json.parse throws on malformed text, and as throws JsResultException when a required field is
   * missing or has the wrong type.
   */
  def fromJob(job: Job): JobParameter = Json.parse(job.parameters).as[JobParameter]
}
