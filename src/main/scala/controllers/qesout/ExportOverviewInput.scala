/*
 * Holds an export overview query (a date, optional search and status filters, warning and error
 * day limits) and converts it to and from JSON.
 */
package controllers.qesout

import org.joda.time.DateTime

import play.api.libs.json.Format

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat

case class ExportOverviewInput (date : DateTime, searchValue: Option[String], stationsFilter: Option[Seq[Int]],
                                network: Option[Int], contact: Option[Int], color: Option[String], exportStatus: Option[Int],
                                ackStatus: Option[Int], lastExecStatus: Option[Int], nbDaysWarning: Int, nbDaysError: Int)

object ExportOverviewInput {
  /**
   * Derivation relies on the imported implicit datetimeFormat to handle the date field.
   */
  implicit val format: Format[ExportOverviewInput] = Jsonx.formatCaseClass[ExportOverviewInput]
}
