// Stand-in for the DAGR data warehouse: keeps the records of each dataset and the mails in memory.
package dagr.stubs

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.concurrent.TrieMap

class DagrStub(port: Int) {
  val datasets: TrieMap[String, TrieMap[String, String]] = TrieMap.empty
  /** Subject and text of each mail. */
  val mails = new ConcurrentLinkedQueue[(String, String)]()

  val server = Stubs.server(port, (exchange, body) => (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
    case ("POST", "/mail") =>
      mails.add(Stubs.query(exchange)("subject") -> body)
      200 -> ""
    case ("POST", path) =>
      val records = datasets.getOrElseUpdate(path.stripPrefix("/datasets/"), TrieMap.empty)
      body.linesIterator.map(_.split("\t", 2)).foreach(kv => records.put(kv(0), kv(1)))
      200 -> ""
    case ("GET", path) => 200 -> datasets.getOrElse(path.stripPrefix("/datasets/"), Map.empty).map { case (k, v) => s"$k\t$v\n" }.mkString
  })
}
