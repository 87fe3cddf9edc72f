package dagr

import com.typesafe.config.ConfigFactory

import scala.collection.immutable.ListMap
import scala.xml.Elem

object DataFromFprAnalyzer {
  private val renderer = new Renderer(ConfigFactory.load())

  /**
   * A record for each person of the answer whose code is among `pks`, unless the warehouse holds
   * that very value already, and the codes that the answer has.
   */
  def analyzePersonInfoMessage(pks: Seq[String], message: Elem, remoteDataStatus: RemoteDataStatus): (Seq[Record], Set[String]) = {
    val persons = (message \ "Person").map(p => (p \ "PersonCode").text.trim -> p)
    val records = persons.collect { case (code, p) if pks.contains(code) =>
      val fields = ListMap.from(p.child.collect { case e: Elem => e.label -> e.text })
      Record(code, renderer.renderValue(ListMap("PersonCode" -> code, "Person" -> fields)))
    }.filterNot(r => remoteDataStatus.values.get(r.key).contains(r.value))
    (records, persons.map(_._1).toSet)
  }
}
