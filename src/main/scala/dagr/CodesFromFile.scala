package dagr

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.util.concurrent.atomic.AtomicReference

import org.apache.pekko.stream.scaladsl.Source
import org.slf4j.Logger

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object CodesFromFile {
  /**
   * Up to `maxRows` lines of `file` from the saved next row on, as records keyed by the trimmed
   * line whose position is the number of the row after it. On success the file and its next-row
   * file become "*.done" once the last line is read; else the next row is saved and the turn goes
   * to monitoring.
   */
  def source(logger: Logger, file: Path, nextRowFile: Path, positionPersister: NextRownumPersistence, maxRows: Long,
             yieldedToMonitoring: AtomicReference[Boolean]): Option[(SourceInfo, Source[Record, Try[_] => Unit])] =
    Option(file).filter(_.toFile.exists).map { file =>
      val firstRow = positionPersister.nextReadPos
      logger.info(s"Found file ${file.getFileName}, reading from row $firstRow")
      val lines = Files.readAllLines(file, UTF_8).asScala.toVector
      val rows = lines.zipWithIndex.slice(firstRow.toInt, (firstRow + maxRows).toInt)
      val source = Source(rows).map { case (line, i) => Record(line.trim, null, i + 1L) }.mapMaterializedValue { _ =>
        (t: Try[_]) => t match {
          case Success(_) if firstRow + maxRows >= lines.size =>
            Seq(file, nextRowFile).filter(_.toFile.exists)
              .foreach(f => Files.move(f, f.resolveSibling(f.getFileName.toString + ".done"), REPLACE_EXISTING))
          case Success(_) =>
            positionPersister.saveNextReadPos(firstRow + maxRows)
            yieldedToMonitoring.set(true)
          case Failure(_) =>
        }
      }
      (SourceInfo(s"file ${file.getFileName} from row $firstRow"), source)
    }
}
