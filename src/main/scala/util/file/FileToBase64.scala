/*
 * Reads a file either as text or as the first sheet of an .xls workbook, and returns the content
 * as Base64 of its UTF-8 bytes. For the workbook, cells are joined with semicolons and rows with
 * newlines before encoding.
 */
package util.file

import java.io.FileInputStream
import java.util.Base64

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.{CellType, DateUtil, Row}
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

import scala.io.Source

object FileToBase64 {
  val formatter: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")

  def simpleConvert(filePath : String): String = {
    val buffer = new StringBuffer()
    val source = Source.fromFile(filePath)
    // Every line, the last included, gets a trailing "\n", so "\r\n" endings come out as "\n".
    source.getLines().foreach(line => buffer.append(line + "\n"))
    source.close()
    Base64.getEncoder.encodeToString(buffer.toString.getBytes("UTF-8")).replaceAll("\n", "")
  }

  def xlsConvert(path : String) : String = {
    val fileInputStream = new FileInputStream(path)
    val worksheet = new HSSFWorkbook(fileInputStream).getSheetAt(0)
    // The workbook is already fully read, so the stream can close before cells are read.
    fileInputStream.close()
    val lines : Seq[String] = for(i <- 0 to worksheet.getLastRowNum) yield {
      val row = worksheet.getRow(i)
      // Missing rows give empty lines, and getLastCellNum is one past the last cell index, so
      // blank cells give empty fields.
      val values = if (row == null) Nil else for(j <- 0 until row.getLastCellNum) yield {
        val cell = row.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)
        // Date cells become epoch milliseconds, and whole numbers print as "3.0".
        (if (cell.getCellType == CellType.FORMULA) cell.getCachedFormulaResultType else cell.getCellType) match {
          case CellType.STRING => cell.getStringCellValue
          case CellType.NUMERIC => if (DateUtil.isCellDateFormatted(cell)) cell.getDateCellValue.getTime.toString else cell.getNumericCellValue.toString
          case CellType.BOOLEAN => cell.getBooleanCellValue.toString
          case _ => ""
        }
      }
      values.mkString(";")
    }

    Base64.getEncoder.encodeToString(lines.mkString("\n").getBytes("UTF-8")).replaceAll("\n", "")

  }
}
