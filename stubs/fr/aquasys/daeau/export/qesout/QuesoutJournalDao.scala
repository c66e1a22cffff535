// Stand-in for the maker's qesout DAO and models: SQL on the qesout tables of conf/schema.sql.
package fr.aquasys.daeau.export.qesout

import anorm._
import anorm.JodaParameterMetaData._
import anorm.Macro.ColumnNaming
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{Json, OWrites}

case class QuesoutHistory(id: Long, stationCode: Option[String], sendDate: Option[DateTime], integrationDate: Option[DateTime],
                          cancelDate: Option[DateTime], status: Option[String], edit: Boolean)

object QuesoutHistory {
  implicit val writes: OWrites[QuesoutHistory] = Json.writes[QuesoutHistory]
}

case class ExportOverviewRow(stationId: Int, code: Option[String], name: Option[String], city: Option[String], num: Option[String],
                             startDate: Option[DateTime], endDate: Option[DateTime], exportDate: Option[DateTime], exportStatus: Option[Int],
                             exportExecId: Option[Long], ackDate: Option[DateTime], ackStatus: Option[Int], ackExecId: Option[Long],
                             lastExecDate: Option[DateTime], lastExecStatus: Option[Int], lastExecId: Option[Long])

case class ExportOverview(stationId: Int, code: Option[String], name: Option[String], city: Option[String], num: Option[String],
                          startDate: Option[String], endDate: Option[String], exportDate: Option[String], exportStatus: Option[Int],
                          exportColor: Option[String], exportExecId: Option[Long], ackDate: Option[String], ackStatus: Option[Int],
                          ackColor: Option[String], ackExecId: Option[Long], lastExecDate: Option[String], lastExecStatus: Option[Int],
                          lastExecColor: Option[String], lastExecId: Option[Long], exportAfterAck: Option[Boolean]) {
  def hash: String = Seq(code, name, city, num).flatten.mkString(" ")
}

object ExportOverview {
  implicit val writes: OWrites[ExportOverview] = Json.writes[ExportOverview]
}

class QuesoutJournalDao @Inject()(database: Database) {
  def getHistory(start: DateTime, end: DateTime, edit: Boolean): Seq[QuesoutHistory] = database.withConnection(implicit c =>
    SQL"""SELECT * FROM qesout_journal WHERE edit = $edit
      AND coalesce(cancel_date, integration_date, send_date) BETWEEN $start AND $end""".as(Macro.namedParser[QuesoutHistory](ColumnNaming.SnakeCase).*))

  def getExportOverview(start: DateTime, end: DateTime, stationsFilter: Option[Seq[Int]], network: Option[Int]): Seq[ExportOverviewRow] =
    database.withConnection(implicit c =>
      SQL("SELECT * FROM qesout_export_overview WHERE export_date BETWEEN {start} AND {end}" +
        stationsFilter.fold("")(_ => " AND station_id IN ({stations})") + network.fold("")(_ => " AND network_id = {network}") + " ORDER BY station_id")
        .on("start" -> start, "end" -> end, "stations" -> stationsFilter.getOrElse(Nil), "network" -> network)
        .as(Macro.namedParser[ExportOverviewRow](ColumnNaming.SnakeCase).*))
}
