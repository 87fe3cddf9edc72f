package dagr

import java.io.File
import java.nio.file.Files

import org.slf4j.Logger

/** Keeps the number of the next row to read of a file in `file`. */
class NextRownumPersistence(file: File, logger: Logger) {
  def saveNextReadPos(pos: Long): Unit = {
    logger.debug(s"Next row to read: $pos")
    Files.writeString(file.toPath, pos.toString)
  }

  /** 0 when nothing is saved. */
  def nextReadPos: Long = if (file.exists) Files.readString(file.toPath).trim.toLong else 0L
}
