/*
 * Answers journal queries for the qesout export with JSON strings, reading either a date pair or
 * an ExportOverviewInput from the message. Invalid input is logged and answered with
 * {"error":400}. The history path returns journal entries sorted by time. The overview path turns
 * DAO rows into ExportOverview lines, colors each date against day thresholds from the input,
 * applies status, search and color filters in turn, and returns per-color counts alongside the
 * lines.
 */
package controllers.qesout

import javax.inject.{Singleton, Inject}

import fr.aquasys.daeau.export.qesout._
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{DateTimeFormatUtil, DateUtil, StringUtil}
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.functional.syntax._

@Singleton
class JobQesoutController @Inject() (implicit logUtil: LogUtil,
                                     quesoutJournalDao : QuesoutJournalDao) {

  import DateTimeFormatUtil._

  /**
   * Needs both startDate and endDate to validate; a message missing either goes to the error
   * branch.
   */
  val datesRead = (
    (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "endDate").read[DateTime]).tupled

  def getQesoutHistory(message: JsValue, headers: Map[String,Any], module: String, user: String): String = {
    message.validate[(DateTime, DateTime)](datesRead).fold(
      errors => {
        logUtil.error("Error validate Json to get startDate and endDate :\n" + JsError.toJson(errors).toString())
        Json.obj("error" -> 400).toString()
      },
      dates => {
        // The sort key falls back from cancel to integration to send date, so an entry with all
        // three empty would make sendDate.get throw.
        val startDate = dates._1
        val endDate = dates._2

        // sorted by the most relevant date: cancel, then integration, then send
        Json.toJson(quesoutJournalDao.getHistory(startDate, endDate, edit = false)
          .sortBy(h => h.cancelDate.getOrElse(
            h.integrationDate.getOrElse(
              h.sendDate.get)).getMillis)).toString()
      }
    )
  }

  def getExportOverview(message: JsValue, headers: Map[String,Any], module: String, user: String): String = {
    message.validate[ExportOverviewInput].fold(
      errors => {
        logUtil.error("Error validate Json to get qesout oveview input :\n" + JsError.toJson(errors).toString())
        Json.obj("error" -> 400).toString()
      },
      input => {
        // Only the three months before input.date, up to input.date itself, are queried.
        val exports = quesoutJournalDao.getExportOverview(input.date.minusMonths(3), input.date, input.stationsFilter,
          input.network)

        val lines = exports.map(exp => {
          ExportOverview(
            exp.stationId,
            exp.code,
            exp.name,
            exp.city,
            exp.num,
            exp.startDate.map(DateUtil.getDate),
            exp.endDate.map(DateUtil.getDate),
            exp.exportDate.map(DateUtil.getDateWithHour),
            exp.exportStatus,
            calculateColor(input, exp.exportDate),
            exp.exportExecId,
            exp.ackDate.map(DateUtil.getDateWithHour),
            exp.ackStatus,
            calculateColor(input, exp.ackDate),
            exp.ackExecId,
            exp.lastExecDate.map(DateUtil.getDateWithHour),
            exp.lastExecStatus,
            calculateColor(input, exp.lastExecDate),
            exp.lastExecId,
            (exp.exportDate, exp.ackDate) match {
              // True when the export came after its acknowledgement, for example export at 10:00
              // and ack at 09:00; None unless both dates exist.
              case (Some(export), Some(ack)) => {
                Some(export.getMillis > ack.getMillis)
              }
              case _ => {
                None
              }
            }
          )
        })

        // Each status filter is skipped when its input is None; otherwise Options are compared, so
        // a row with no status is dropped by any set filter.
        val filteredStatus1 = if(input.exportStatus.isEmpty){
          lines
        } else {
          lines.filter(_.exportStatus == input.exportStatus)
        }

        val filteredStatus2 = if(input.ackStatus.isEmpty) {
          filteredStatus1
        } else {
          filteredStatus1.filter(_.ackStatus == input.ackStatus)
        }

        val filteredStatus3 = if(input.lastExecStatus.isEmpty) {
          filteredStatus2
        } else {
          filteredStatus2.filter(_.lastExecStatus == input.lastExecStatus)
        }

        // A missing or empty search string keeps every row; otherwise the normalized hash must
        // contain the normalized search text.
        val filteredSearchValue =
          if(input.searchValue.getOrElse("") != "") {
            val normSearch = StringUtil.normalizeString(input.searchValue.get)
            filteredStatus3.filter(si => {
              StringUtil.normalizeString(si.hash).contains(normSearch)
            })
          } else filteredStatus3

        // A row takes its worst color: red if any of its three dates is red, orange if any is
        // orange and none red, and green only otherwise. A row with no dates matches no color. Any
        // value other than "orange" or "red" selects green.
        val filteredColor =
          if(input.color.isEmpty || input.color.contains("all")){
            filteredSearchValue
          } else {
            input.color.get match {
              case "orange" => filteredSearchValue.filter(e => {
                colors(e).contains("orange") && !colors(e).contains("red")
              })
              case "red" => filteredSearchValue.filter(e => {
                colors(e).contains("red")
              })
              case _ => filteredSearchValue.filter(e => {
                  colors(e).contains("green") && !colors(e).contains("orange") && !colors(e).contains("red")
                })
            }
          }

        // Counts come from the list before the color filter, so they stay the same whichever color
        // is chosen.
        Json.obj("red" -> filteredSearchValue.count(e => {
          colors(e).contains("red")
        }),
          "orange" -> filteredSearchValue.count(e => {
            colors(e).contains("orange") && !colors(e).contains("red")
          }),
          "green" -> filteredSearchValue.count(e => {
            colors(e).contains("green") && !colors(e).contains("orange") && !colors(e).contains("red")
          }),
          "lines" -> Json.toJson(filteredColor)).toString()
      }
    )
  }

  /**
   * Missing dates give no color, so the result holds zero to three entries.
   */
  private def colors(e: ExportOverview): Seq[String] = {
    Seq(e.exportColor, e.ackColor, e.lastExecColor).flatten
  }

  // red when older than nbDaysError, orange when older than nbDaysWarning, else green
  private def calculateColor(input: ExportOverviewInput, date: Option[DateTime]): Option[String] = {
    // The comparisons are strict: with input date on day 20, nbDaysError 7 and nbDaysWarning 3, a
    // time on day 12 is red, exactly day 13 is orange, and day 18 is green.
    date.map(time => {
      if(input.date.minusDays(input.nbDaysError).getMillis > time.getMillis) {
        "red"
      } else if (input.date.minusDays(input.nbDaysWarning).getMillis > time.getMillis) {
        "orange"
      } else {
        "green"
      }
    })
  }
}
