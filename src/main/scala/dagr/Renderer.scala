/*
 * Renders nested maps as JSON text, keeping map order. A LocalDateTime becomes an ISO offset
 * string in the configured zone, and every other value is quoted via toString, so ListMap("n" ->
 * 1) gives {"n":"1"}.
 */
package dagr

import java.time.{LocalDateTime, ZoneId}
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME

import com.typesafe.config.Config

import scala.collection.immutable.ListMap

/** Renders record values as JSON text. */
class Renderer(config: Config) {
  private val zoneId = ZoneId.of(config.getString("data.timezone"))

  def renderValue(value: ListMap[String, Any]): String = render(value)

  private def render(value: Any): String = value match {
    case null => "null"
    case m: scala.collection.Map[_, _] => m.map { case (k, v) => render(k) + ":" + render(v) }.mkString("{", ",", "}")
    case t: LocalDateTime => render(t.atZone(zoneId).toOffsetDateTime.format(ISO_OFFSET_DATE_TIME))
    case other => other.toString.flatMap {
      case '"' => "\\\""
      case '\\' => "\\\\"
      case c if c < ' ' => f"\\u${c.toInt}%04x"
      case c => c.toString
    }.mkString("\"", "", "\"")
  }
}
