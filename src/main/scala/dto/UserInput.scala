/*
 * Derives a JSON reader for UserInput; its Option fields become None when their keys are absent.
 */
package dto

import play.api.libs.json.Json
import play.api.libs.json.Reads

case class UserInput(login: Option[String] = None, isAdmin: Option[String] = None, error: Option[Int])

object UserInput {
  implicit val readUser: Reads[UserInput] = Json.reads[UserInput]
}
