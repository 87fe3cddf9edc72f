/*
 * Runs the connector: `main` builds one Connector and loops forever, syncing each dataset in map
 * order and then sleeping for `sync_pause`. A sync streams the dataset's records to the warehouse
 * in batches. After each stored batch it updates the cached remote status and calls
 * `onBatchSuccess`. Once the stream ends it passes the outcome to the source's ack and reports the
 * result.
 */
package dagr

import java.net.{URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8

import com.typesafe.config.{Config, ConfigFactory}
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.stream.scaladsl.{Keep, Sink}
import org.slf4j.LoggerFactory

import scala.collection.immutable.ListMap
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.FutureConverters._
import scala.util.Try

/** The program's start: syncs the datasets to the warehouse until it is stopped. */
object Connector {
  val config: Config = ConfigFactory.load()
  lazy val infoToDagr = new InfoToDagr(config.getString("dagr.url"))
  lazy val mainConnector = new Connector(config)

  def main(args: Array[String]): Unit = mainConnector.run()
}

class Connector(config: Config) {
  private implicit val system: ActorSystem = ActorSystem("dagr", config)
  private implicit val ec: ExecutionContext = system.dispatcher
  private val logger = LoggerFactory.getLogger(getClass)
  private val batchSize = config.getInt("dagr.batch_size")

  val datasets: ListMap[String, ConnectorData] = ListMap("fpr_person" -> new DataFromFpr(config))

  /**
   * Built at construction, and blocks until the warehouse answers; a failed fetch makes
   * `Await.result` throw out of the constructor.
   */
  val datasetNameToRemoteDataStatus: Map[String, RemoteDataStatus] = datasets.collect {
    case (name, data) if data.syncType == SyncTypeCheckHasValue => name -> Await.result(Connector.infoToDagr.remoteDataStatus(name), Duration.Inf)
  }

  /**
   * `Await.ready` does not rethrow, so one dataset's failure never ends the loop.
   */
  def run(): Unit = while (true) {
    datasets.keys.foreach(name => Await.ready(syncDataset(name), Duration.Inf))
    Thread.sleep(config.getDuration("sync_pause").toMillis)
  }

  /** One sync of the dataset; its problems are reported, not thrown. */
  def syncDataset(name: String): Future[Unit] = {
    val data = datasets(name)
    // `Future.delegate` turns an exception thrown directly by `source` into a failed future, so
    // recoverWith reports it too.
    Future.delegate(data.source(None, new SchedulerInfo)).flatMap {
      case None => Future.unit
      case Some((info, source)) =>
        logger.info(s"$name: ${info.description}")
        // `mapAsync(1)` sends one batch at a time, so `onBatchSuccess` sees batches in stream
        // order; the fold sums batch sizes into the record count.
        val (ack, done) = source.grouped(batchSize).mapAsync(1) { batch =>
          Connector.infoToDagr.send(name, batch).map { _ =>
            // The cache changes only after the warehouse accepts the batch, so a later sync skips
            // these exact values.
            datasetNameToRemoteDataStatus.get(name).foreach(_.values ++= batch.map(r => r.key -> r.value))
            data.onBatchSuccess(batch.last)
            batch.size
          }
        }.toMat(Sink.fold(0)(_ + _))(Keep.both).run()
        // The ack runs on success and failure alike. If it throws, its error replaces the outcome:
        // Success(3) with a failing ack becomes that Failure and is reported as one.
        done.transform(t => Try(ack(t)).flatMap(_ => t))
          .flatMap(n => Reporter.reportSuccess(name, s"${info.description}: $n records"))
    }.recoverWith { case e =>
      logger.error(s"$name sync failed", e)
      // A null message is sent as the text "null".
      Reporter.reportFailure(name, String.valueOf(e.getMessage), mustSendNow = false)
    }
  }
}

/** Client of the data warehouse. */
class InfoToDagr(url: String) {
  private implicit val ec: ExecutionContext = ExecutionContext.global
  private val client = HttpClient.newHttpClient()

  private def call(path: String, body: Option[String] = None): Future[String] = {
    val request = HttpRequest.newBuilder(URI.create(url + path))
    // With a body the request is a POST; without one the builder's default GET is used.
    body.foreach(b => request.POST(HttpRequest.BodyPublishers.ofString(b)))
    client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).asScala.map { r =>
      if (r.statusCode / 100 == 2) r.body else sys.error(s"DAGR $path: ${r.statusCode} ${r.body}")
    }
  }

  def sendMail(subject: String, body: String): Future[Unit] =
    call("/mail?subject=" + URLEncoder.encode(subject, UTF_8), Some(body)).map(_ => ())

  /** Records one `key<TAB>value` a line. */
  def send(dataset: String, records: Seq[Record]): Future[Unit] =
    call(s"/datasets/$dataset", Some(records.map(r => s"${r.key}\t${r.value}\n").mkString)).map(_ => ())

  def remoteDataStatus(dataset: String): Future[RemoteDataStatus] = call(s"/datasets/$dataset").map { body =>
    val status = new RemoteDataStatus
    // The split is limited to 2, so a value keeps any further tabs; a line without a tab fails the
    // future.
    body.linesIterator.map(_.split("\t", 2)).foreach(kv => status.values.put(kv(0), kv(1)))
    status
  }
}
