/*
 * Play JSON readers that pull job request fields into tuples or single values rather than into
 * JobReadInput; each reader fails when a required field is missing or has the wrong type.
 */
package domain

import play.api.libs.json.Reads
import play.api.libs.json.JsPath
import play.api.libs.functional.syntax._

case class JobReadInput(id: Long, user: String)

object JobReadInput {
  val defaultReads: Reads[(Long, String)] = {
    (JsPath \ "id").read[Long] and
    (JsPath \ "user").read[String] tupled
  }

  /**
   * The four optional fields use readNullable, so an absent or null key gives None instead of
   * failing the whole read.
   */
  val jobFullRead: Reads[(Long, String, Option[Int], Option[Boolean], Option[Int], Option[Boolean])] = {
    (JsPath \ "id").read[Long] and
    (JsPath \ "user").read[String] and
    (JsPath \ "limit").readNullable[Int] and
    (JsPath \ "excludeEmpty").readNullable[Boolean] and
    (JsPath \ "fileLimit").readNullable[Int] and
    (JsPath \ "showHistory").readNullable[Boolean] tupled
  }

  val jobTypeRead: Reads[(String, String)] = {
    (JsPath \ "jobType").read[String] and
    (JsPath \ "user").read[String] tupled
  }

  val userRead: Reads[String] = (JsPath \ "user").read[String]
  val executionRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]
}
