/*
 * Supplies person records to the connector framework from three kinds of input, checked in a fixed
 * order each time `source` is called. Status CSV files in the working directory win first, then
 * the persons-to-refresh text file, then a monitoring-flags request for changes since a computed
 * time. Each stream's materialized value is a callback that takes the stream's outcome; on success
 * it renames the consumed input to "*.done" or confirms the monitoring response. Read progress in
 * the person file is kept in a ".next-row" sidecar through `onBatchSuccess`. A shared
 * `yieldedToMonitoring` flag lets monitoring take a turn over the person file.
 */
package dagr

import java.nio.charset.StandardCharsets
import java.nio.file._
import java.time.temporal.ChronoUnit._
import java.time.{LocalDate, ZoneId}
import java.time.format.DateTimeFormatter.{ISO_LOCAL_DATE, ISO_OFFSET_DATE_TIME}
import java.util.concurrent.atomic.AtomicReference

import org.apache.pekko.stream.IOResult
import org.apache.pekko.stream.connectors.csv.scaladsl.{CsvParsing, CsvToMap}
import org.apache.pekko.stream.scaladsl.{FileIO, Source}
import org.apache.pekko.util.ByteString
import com.typesafe.config.Config
import dagr.DataFromFprAnalyzer.analyzePersonInfoMessage
import dagr.PMLP._
import org.slf4j.Logger

import scala.collection.immutable.ListMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}
import scala.util.matching.Regex

class DataFromFpr(override val config: Config) extends ConnectorData {
  implicit val ec: ExecutionContext = ExecutionContext.global
  val workingDir = config.getString("input-files")
  val zoneId = ZoneId.of(config.getString("data.timezone"))

  /** Specific logger with fixed name, not class-based.
   */
  private val logger: Logger = org.slf4j.LoggerFactory.getLogger("dagr.fpr")

  reportFprWarning("Notiek FPR konektora inicializācija. Konektors ir visu aizmirsis.")

  /**
   * Deletes an existing target first because `Files.move` without options fails when the target
   * exists. Pass `fromFileExists = true` to skip the existence check on `from`.
   */
  def moveFile(from: Path, to: Path, fromFileExists: Boolean = false): Unit = {
    if (fromFileExists || from.toFile.exists()) {
      if (to.toFile.exists()) Files.delete(to)

      Files.move(from, to)
    }
  }

  /**
   * Matches exactly eleven digits, with no separators.
   */
  private val PersonCodeRegex: Regex = "^\\d{11}$".r

  /**
   * Reads the status CSV file named after the status, if it exists. The file is renamed to
   * "*.done" once the stream has been processed successfully.
   */
  def personStatusSourceFromFile(statusName: String): Option[(SourceInfo, Source[Record, Try[_] => Unit])] = {
    // Returns None when the file is absent, so `sourceFromCsv` can fall through to the next status
    // name.
    val f = FileSystems.getDefault.getPath(workingDir, statusName + ".csv")
    Option(f).filter(_.toFile.exists).map { f =>
      logger.info(s"Found file ${f.getFileName}")
      val fieldNames = List("PersonCode", "StatusValueCode", "StatusValueTitle", "StatusValidFrom")
      val encoding = "Cp1257"
      val date_format = ISO_LOCAL_DATE
      val info: SourceInfo = SourceInfo(s"file ${f.getFileName}")

      val source: Source[ByteString, Future[IOResult]] = FileIO.fromPath(f)
      // The header names are supplied, so the file's own header arrives as data; index 0 is
      // dropped below. Any line longer than 128 bytes fails the stream. Bytes are decoded as
      // Cp1257.
      val src =
        source
          .via(CsvParsing.lineScanner(maximumLineLength = 128))
          .via(CsvToMap.withHeaders(fieldNames: _*))
          .map(_.view.mapValues(_.decodeString(encoding)))
          .zipWithIndex
          // skip the header row
          .filter(_._2 > 0)
      // `mapAsync` keeps input order while converting up to three rows at once. "2020-05-01"
      // becomes 2020-05-01T00:00, and the key looks like
      // "12345678901/PersonsResistanceMemberStatus".
      val srcParallel = src.mapAsync(3) { case (m, idx) =>
        Future {
          val code = m("PersonCode")
          val statusValidFromDateTime = LocalDate.parse(m("StatusValidFrom"), date_format).atStartOfDay()
          val key = code + "/" + statusName
          val value = valueRenderer.renderValue(ListMap(
            "PersonCode" -> code,
            statusName -> (m.toMap + ("StatusValidFrom" -> statusValidFromDateTime))
          ))
          new Record(key, value)
        }
      }
      // The file's IOResult is replaced by an ack. Only a successful outcome renames the file, so
      // after a failure the file is read again on the next call.
      val srcWithAck = srcParallel.mapMaterializedValue { _ =>
        (t: Try[_]) => t match {
          case Success(_) =>
            moveFile(f, f.resolveSibling(f.getFileName + ".done"))
          case Failure(_) =>
        }
      }
      (info, srcWithAck)
    }
  }

  /**
   * For example "persons-to-refresh.txt.next-row", holding the saved read position.
   */
  private def nextRowFile = personDataFile.resolveSibling(personDataFile.getFileName.toString + ".next-row")

  /**
   * Reads at most 5000 rows per call. "123456-78901" or a quoted code is normalized to
   * "12345678901"; anything else is dropped. Each row keeps its file position for later
   * persistence.
   */
  def personEventsSourceFromFile: Option[(SourceInfo, Source[(Int, String, Long), Try[_] => Unit])] = {
    val maxRowsFromPersonFile = 5000L
    CodesFromFile.source(logger, personDataFile, nextRowFile, positionPersister, maxRowsFromPersonFile, yieldedToMonitoring)
      .map { case (sourceInfo, source) =>
        val filteredSource = source
          .map { record => record.copy(key = record.key.replace("-", "").replace("\"", "")) }
          .filter { record => PersonCodeRegex.matches(record.key) }
          .map { record => (PMLP.PersonCodeEventRequestCode(), record.key, record.position) }
        (sourceInfo, filteredSource)
      }
  }

  private def personDataFile = FileSystems.getDefault.getPath(workingDir, "persons-to-refresh.txt")

  /**
   * Lazy, so the sidecar is touched only when the person file is first read.
   */
  private lazy val positionPersister = new NextRownumPersistence(nextRowFile.toFile, logger)

  /**
   * A null client code disables change loading for the life of this instance.
   */
  private val isMonitoringEnabled: Boolean = client_code match {
    case null =>
      reportFprWarning("Izmaiņu ielāde ir atslēgta, jo nav norādīts klienta kods!")
      false
    case _ => true
  }
  /**
   * Shared with `CodesFromFile.source`. When it is true and monitoring is enabled, `source` skips
   * the person file. It is reset after a monitoring stream succeeds.
   */
  private val yieldedToMonitoring = new AtomicReference(false)

  def personEventsSourceFromMonitoringFlags: Future[Source[(Int, String, Long), Try[_] => Unit]] = {
    val fSince = FileSystems.getDefault.getPath(workingDir, "reload-changed-since.txt")

    val fromFileSince: Option[String] =
      if (fSince.toFile.exists())
        Option(Files.readString(fSince, StandardCharsets.UTF_8).trim)
      else None

    // The history time is used only after a failed monitoring or unknown request. It is moved back
    // 3h05m and truncated to the hour, so a 10:30 start gives 07:00 with the zone offset.
    val fromRequestHistorySince: Option[String] =
      if (!monitoringOrUnknownRequestFailed) {
        None
      } else {
        Option(lastSuccessfulMonitoringStartTime)
          .map(_
            .minus(3, HOURS)
            .minus(5, MINUTES)
            .truncatedTo(HOURS)
            .atZone(zoneId)
            .toOffsetDateTime
            .format(ISO_OFFSET_DATE_TIME))
      }

    val since = fromRequestHistorySince orElse fromFileSince

    // Refuses to continue without a start time after such a failure, so changes are not skipped
    // silently.
    if (monitoringOrUnknownRequestFailed && since.isEmpty) {
      sys.error("Ir pamanīts, ka monitoringa (vai nezināms) pieprasījums FPRIS pusē " +
      "ir pabeidzies ar kļūdu, bet pēdējo sekmīgi iekrauto izmaiņu laiks nav zināms. Lai, FPRIS kļūdu dēļ, " +
      "DAGR nepazaudētu izmaiņas, automātiski turpināt izmaiņu ielādi nav iespējams. Lūdzu, konfigurējiet " +
      "savienotāja datni 'reload-changed-since.txt', atbildīgi norādot tajā tādu ielādējamo izmaiņu sākuma laiku, " +
      "līdz kuram visas(!) veiktās izmaiņas no FPRIS ir sekmīgi iekrautas DAGR.")
    }

    since.foreach { since =>
      val sourceDescription = Seq(
        fromFileSince.filter(_ == since).map(_ => "from config file").toSeq,
        fromRequestHistorySince.filter(_ == since).map(_ => "from request history").toSeq
      ).flatMap(identity).mkString(", ")

      reportFprWarning(s"About to load fpr changes since $since (derived $sourceDescription)")
    }

    // If an earlier response was never confirmed, it is fetched with no start time and consumed
    // first. `since` then becomes None, so the config file is not marked done.
    doAsyncRequest(monitoringFlagsRequest(since)).transformWith {
      case Failure(ex: UnconfirmedMonitoringResponseException) =>
        reportFprWarning("Previous monitoring response not consumed, trying to consume it first", ex)
        doAsyncRequest(monitoringFlagsRequest(None))
          .map { case (monitoringMessage, confirm) => (monitoringMessage, confirm, None) }

      case Failure(ex) => Future.failed(ex)
      case Success((monitoringMessage, confirm)) => Future.successful((monitoringMessage, confirm, since))
    }.map { case (monitoringMessage, confirm, since) =>
      personEventsSourceFromMonitoringMessage(monitoringMessage)
        .mapMaterializedValue { _ =>
          (t: Try[_]) => t match {
            // The since-file is renamed only when its value was the one actually used.
            case succ@Success(_) =>
              yieldedToMonitoring.set(false)
              since
                .filter(fromFileSince.contains)
                .foreach { _ => moveFile(fSince, fSince.resolveSibling(fSince.getFileName.toString + ".done")) }
              confirm(succ)
            case fail@Failure(e) =>
              logger.error(s"Failed to process fpr input file $fSince", e)
              confirm(fail)
          }
        }
    }
  }

  private val valueRenderer: Renderer = new Renderer(config)

  /**
   * Resolved on first use from the main connector.
   */
  private lazy val remoteDataStatus: RemoteDataStatus =
    Connector.mainConnector.datasetNameToRemoteDataStatus("fpr_person")

  private def sourceFromCsv: Option[(SourceInfo, Source[Record, Try[_] => Unit])] = {
     // the politically repressed status file is taken before the resistance member one
     personStatusSourceFromFile("PersonsPoliticallyRepressedStatus")
       .orElse(personStatusSourceFromFile("PersonsResistanceMemberStatus"))
  }

  /**
   * CSV status files take priority. The person file's records get `minRownum` as their position,
   * so `onBatchSuccess` can persist progress. Monitoring records keep their analyzer positions and
   * do not resend missing entries.
   */
  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = {
    sourceFromCsv.map(a => Future(Some(a))).getOrElse {
      val maybePersonEventsSourceFromFile = if (isMonitoringEnabled && yieldedToMonitoring.get())
        None
      else personEventsSourceFromFile

      maybePersonEventsSourceFromFile match {
        case Some((sourceInfo, source)) => Future.successful {
          val records = source
            .via(personEventsFlow(
              (pks, personInfoMessage, minRownum) => {
                val (records, explorable) = analyzePersonInfoMessage(pks, personInfoMessage, remoteDataStatus)
                (records.map(_.copy(position = minRownum)), explorable)
              },
                shouldResendMissing = true))
          Some((sourceInfo, records))
        }
        case None if isMonitoringEnabled => personEventsSourceFromMonitoringFlags.map { source =>
          val events = source
            .via(personEventsFlow((pks, personMonitoringMessage, minRownum) => analyzePersonInfoMessage(pks, personMonitoringMessage, remoteDataStatus), shouldResendMissing = false))
          Some((SourceInfo("izmaiņu ielāde"), events))
        }
        case _ => Future.successful(None)
      }
    }
  }

  /**
   * Default sync type used by the connector.
   *
   * @return One of the possible sync types [[SyncType]].
   */
  override def syncType: SyncType = SyncTypeCheckHasValue

  /**
   * Non-positive positions leave the saved read position unchanged.
   */
  override def onBatchSuccess(lastRecord: Record): Unit = {
    if (lastRecord.position > 0) {
      positionPersister.saveNextReadPos(lastRecord.position)
    }
  }

}
