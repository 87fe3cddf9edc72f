package dagr

import com.typesafe.config.Config
import org.apache.pekko.stream.scaladsl.Source

import scala.collection.concurrent.TrieMap
import scala.concurrent.Future
import scala.util.Try

/** A dataset that the connector syncs to the warehouse. */
abstract class ConnectorData {
  val config: Config

  /**
   * The records to send now, if any. The source's materialized value is the ack: it is called with
   * the outcome of the sync once the stream has ended.
   */
  def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]]

  def syncType: SyncType

  /** Called once a batch ending with `lastRecord` is stored in the warehouse. */
  def onBatchSuccess(lastRecord: Record): Unit
}

case class Record(key: String, value: String, position: Long = 0)

case class SourceInfo(description: String)

sealed trait SyncType

/** Records whose value the warehouse already holds are not sent. */
case object SyncTypeCheckHasValue extends SyncType

class RemoteRecordTimestampInfo

class SchedulerInfo

/** The key -> value pairs that the warehouse holds for one dataset. */
class RemoteDataStatus {
  val values: TrieMap[String, String] = TrieMap.empty
}
