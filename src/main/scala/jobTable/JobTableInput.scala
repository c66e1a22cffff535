/*
 * Search text, optional job type, and a page number starting at zero with its size, read and
 * written as JSON for the job table.
 */
package jobTable

import play.api.libs.json.{Json, OFormat}

case class JobTableInput(searchValue: Option[String], jobType: Option[String], page: Int, pageSize: Int)

object JobTableInput {
  implicit val format: OFormat[JobTableInput] = Json.format[JobTableInput]
}
