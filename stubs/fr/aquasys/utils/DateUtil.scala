// Stand-in for the maker's date utilities: dates as text.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {
  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  def getDateWithHour(date: DateTime): String = date.toString("dd/MM/yyyy HH:mm:ss")
}
