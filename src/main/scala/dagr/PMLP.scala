package dagr

import java.net.{URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.{LocalDateTime, ZoneId}

import com.typesafe.config.ConfigFactory
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.{Flow, Source}
import org.slf4j.{Logger, LoggerFactory}

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.FutureConverters._
import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, XML}

/** Client of the register of natural persons (FPR) service. */
object PMLP {
  private implicit val ec: ExecutionContext = ExecutionContext.global
  private val config = ConfigFactory.load()
  private val logger: Logger = LoggerFactory.getLogger("dagr.fpr")
  private val url = config.getString("fpr.url")
  private val batchSize = config.getInt("fpr.batch_size")
  private val zoneId = ZoneId.of(config.getString("data.timezone"))
  private val client = HttpClient.newHttpClient()

  /** Client code of the monitoring, null when not configured. */
  val client_code: String = if (config.hasPath("fpr.client_code")) config.getString("fpr.client_code") else null

  /** Set by each monitoring (or unknown) request: whether it failed. */
  @volatile var monitoringOrUnknownRequestFailed = false
  /** When the last successful monitoring request was sent, null until then. */
  @volatile var lastSuccessfulMonitoringStartTime: LocalDateTime = null

  /** The service holds an earlier monitoring answer that is not confirmed. */
  class UnconfirmedMonitoringResponseException(message: String) extends Exception(message)

  def reportFprWarning(message: String, ex: Throwable = null): Unit = {
    logger.warn(message, ex)
    Reporter.reportProblem("fpr_person", Option(ex).fold(message)(e => s"$message: ${e.getMessage}"), mustSendNow = false)
  }

  def PersonCodeEventRequestCode(): Int = 1

  private def request(path: String, params: (String, String)*): HttpRequest.Builder = HttpRequest.newBuilder(URI.create(
    url + path + params.map { case (k, v) => k + "=" + URLEncoder.encode(v, UTF_8) }.mkString("?", "&", "")))

  def monitoringFlagsRequest(since: Option[String]): HttpRequest =
    request("/monitoring", Seq("client_code" -> client_code) ++ since.map("since" -> _): _*).build()

  /** The answer, and the function that confirms it to the service on success. */
  def doAsyncRequest(request: HttpRequest): Future[(Elem, Try[_] => Unit)] = {
    val isMonitoringOrUnknown = !request.uri.getPath.endsWith("/persons")
    val startTime = LocalDateTime.now(zoneId)
    client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).asScala.transform {
      case Success(r) if r.statusCode == 409 => Failure(new UnconfirmedMonitoringResponseException(r.body))
      case Success(r) if r.statusCode / 100 == 2 =>
        val answer = XML.loadString(r.body)
        if (isMonitoringOrUnknown) {
          monitoringOrUnknownRequestFailed = false
          lastSuccessfulMonitoringStartTime = startTime
        }
        Success((answer, confirm(answer)))
      case other =>
        if (isMonitoringOrUnknown) monitoringOrUnknownRequestFailed = true
        Failure(other.fold(identity, r => new Exception(s"FPR ${request.uri.getPath}: ${r.statusCode} ${r.body}")))
    }
  }

  private def confirm(answer: Elem)(t: Try[_]): Unit = t match {
    case Success(_) => Option(answer \@ "id").filter(_.nonEmpty).foreach { id =>
      val r = client.send(request("/confirm", "id" -> id).POST(HttpRequest.BodyPublishers.noBody).build(), HttpResponse.BodyHandlers.ofString())
      if (r.statusCode / 100 != 2) sys.error(s"FPR confirm $id: ${r.statusCode} ${r.body}")
    }
    case Failure(e) => logger.warn(s"FPR answer ${answer \@ "id"} is not confirmed", e)
  }

  def personEventsSourceFromMonitoringMessage(message: Elem): Source[(Int, String, Long), NotUsed] =
    Source((message \ "PersonCode").map(code => (PersonCodeEventRequestCode(), code.text.trim, 0L)))

  /**
   * Requests the person data of the events, in groups of the configured size, and emits the records
   * that `analyze` finds in each answer. With `shouldResendMissing`, codes missing from an answer
   * are requested once more.
   */
  def personEventsFlow(analyze: (Seq[String], Elem, Long) => (Seq[Record], Set[String]), shouldResendMissing: Boolean): Flow[(Int, String, Long), Record, NotUsed] =
    Flow[(Int, String, Long)].grouped(batchSize).mapAsync(1) { events =>
      val minRownum = events.map(_._3).min
      def fetch(pks: Seq[String]) =
        doAsyncRequest(request("/persons", "event" -> events.head._1.toString, "codes" -> pks.mkString(",")).build())
          .map { case (answer, _) => analyze(pks, answer, minRownum) }
      val pks = events.map(_._2)
      fetch(pks).flatMap { case (records, found) =>
        val missing = pks.filterNot(found)
        if (shouldResendMissing && missing.nonEmpty) fetch(missing).map(records ++ _._1) else Future.successful(records)
      }
    }.mapConcat(identity)
}
