// Stand-in for the maker's date utilities: joda dates written as milliseconds.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json.{Format, JodaReads, JodaWrites}

object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format(JodaReads.DefaultJodaDateTimeReads, JodaWrites.JodaDateTimeNumberWrites)
}
