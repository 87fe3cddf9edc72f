// Stand-in for the register of natural persons (FPR) service: person data and the monitoring of
// changes, read afresh on each request from a semicolon-separated persons file with a header row.
package dagr.stubs

import java.net.{InetSocketAddress, URI, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.time.OffsetDateTime

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.typesafe.config.ConfigFactory

import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.xml.{Elem, Null, Text, TopScope}

class FprStub(port: Int, personsFile: Path) {
  /** Time of the last confirmed answer, and the answer not yet confirmed: id, time, text. */
  private var confirmedUpTo = OffsetDateTime.now()
  private var unconfirmed: Option[(String, OffsetDateTime, String)] = None
  private var lastId = 0

  private def persons: Seq[Seq[(String, String)]] = {
    val lines = Files.readAllLines(personsFile, UTF_8).asScala.filter(_.trim.nonEmpty).map(_.split(";", -1).toSeq)
    lines.tail.map(lines.head.zip(_)).toSeq
  }

  private def personXml(p: Seq[(String, String)]) =
    <Person>{p.map { case (k, v) => Elem(null, k, Null, TopScope, true, Text(v)) }}</Person>

  private def answer(query: Map[String, String], path: String): (Int, String) = path match {
    case "/persons" if query.get("event").contains("1") =>
      val codes = query.getOrElse("codes", "").split(",").toSet
      200 -> <Persons>{persons.filter(p => codes(p.head._2)).map(personXml)}</Persons>.toString
    case "/monitoring" if query.contains("client_code") => (Try(query.get("since").map(OffsetDateTime.parse)).toOption, unconfirmed) match {
      case (None, _) => 400 -> "<Error>since is no date-time</Error>"
      case (Some(Some(_)), Some(_)) => 409 -> "<Error>the last answer is not confirmed</Error>"
      case (_, Some((_, _, text))) => 200 -> text
      case (Some(since), None) =>
        val now = OffsetDateTime.now()
        val from = since.getOrElse(confirmedUpTo)
        lastId += 1
        val changed = persons.filter(p => p.toMap.get("Changed").exists(c => OffsetDateTime.parse(c).isAfter(from)))
        val text = <Monitoring id={lastId.toString}>{changed.map(p => <PersonCode>{p.head._2}</PersonCode>)}</Monitoring>.toString
        unconfirmed = Some((lastId.toString, now, text))
        200 -> text
    }
    case "/confirm" if unconfirmed.exists(_._1 == query.getOrElse("id", "")) =>
      confirmedUpTo = unconfirmed.get._2
      unconfirmed = None
      200 -> "<Confirmed/>"
    case _ => 400 -> "<Error>unknown request</Error>"
  }

  val server: HttpServer = Stubs.server(port, (exchange, _) => synchronized {
    answer(Stubs.query(exchange), exchange.getRequestURI.getPath)
  })
}

object Stubs {
  def query(exchange: HttpExchange): Map[String, String] = Option(exchange.getRequestURI.getRawQuery).toSeq
    .flatMap(_.split("&")).map(_.split("=", 2)).map(kv => kv(0) -> URLDecoder.decode(kv.lift(1).getOrElse(""), UTF_8)).toMap

  /** A server on localhost that prints each request and its answer. */
  def server(port: Int, answer: (HttpExchange, String) => (Int, String)): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", exchange => {
      val body = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
      val (status, text) = Try(answer(exchange, body)).getOrElse(500 -> "<Error>stand-in failed</Error>")
      println(s"$port ${exchange.getRequestMethod} ${exchange.getRequestURI} $body\n  -> $status $text")
      val bytes = text.getBytes(UTF_8)
      exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server
  }

  /** Starts both stand-ins on the ports of application.conf. */
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    new FprStub(URI.create(config.getString("fpr.url")).getPort, Paths.get("stubs/persons.csv")).server.start()
    new DagrStub(URI.create(config.getString("dagr.url")).getPort).server.start()
  }
}
