// Stand-in for the maker's string utilities.
package fr.aquasys.utils

import java.text.Normalizer

object StringUtil {
  def normalizeString(value: String): String = Normalizer.normalize(value.toLowerCase, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
}
