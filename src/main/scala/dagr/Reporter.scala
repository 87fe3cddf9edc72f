package dagr

import java.time.{Duration, Instant, ZoneId}
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import com.typesafe.config.ConfigFactory

import scala.collection.immutable.ListMap
import scala.concurrent.Future

object Reporter {
  /** Lasām konfigurāciju */
  private val config = ConfigFactory.load()
  /** Cik bieži pieļaujams ziņot par vienām un tām pašām problēmām */
  private val minInterval = Duration.ofMinutes(10)

  // Konfigurācijas parametri
  private val reportProblems = config.getBoolean("report_problems.by_email")
  private val configProblemsInterval = config.getDuration("report_problems.interval")
  private val reportProblemsTimezone = config.getString("report_problems.timezone")
  /**
   * Intervals not longer than 10 minutes fall back to 10 minutes, so a configured 5 minutes
   * becomes 10 and 30 minutes stays 30.
   */
  private val reportProblemsInterval = Option(configProblemsInterval).filter(_.compareTo(minInterval) > 0).getOrElse(minInterval)

  val zoneId = ZoneId.of(reportProblemsTimezone)

  case class DatasetReportingStatus(problems: ListMap[String, Long] = ListMap.empty, firstErrorTimestamp: Option[Instant] = None,
                                    lastErrorTimestamp: Option[Instant] = None, errorsReported: Boolean = false,
                                    successMessage: String = null, successTimestamp: Option[Instant] = None,
                                    lastReport: Option[Instant] = None)

  private val maxProblems = 25
  /**
   * Read and written only inside synchronized blocks on this object. The mail itself is sent after
   * the lock is released.
   */
  private val statuses: scala.collection.mutable.Map[String, DatasetReportingStatus] = scala.collection.mutable.Map.empty

  private def format(dt: Instant): String = {
    // Gives local time at millisecond precision with its offset, with a space in place of the ISO
    // "T" separator.
    dt.atZone(zoneId).toOffsetDateTime.truncatedTo(ChronoUnit.MILLIS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME).replace("T", " ")
  }

  def summary(status: DatasetReportingStatus): String = {
    // Problēmu gadījumā pievienojam iepriekš novērotās problēmas
    Seq(
      status.firstErrorTimestamp.map(dt => {
        (dt, format(dt) + " - pirmā kļūda" + status.problems.map {
          case (p, count) => s"\n\n- [kļūda] ${p.trim}${if (count > 1) s" (×$count)" else ""}"
        }.mkString(""))
      }),
      status.lastErrorTimestamp.map(dt => (dt, format(dt) + " - pēdējā kļūda")).filterNot(dtMsg => status.firstErrorTimestamp.exists(odt => odt == dtMsg._1)),
      status.successTimestamp.map(dt => (dt, format(dt) + s" - pēdējā veiksmīgā sinhronizācija\n- ${status.successMessage}"))
      // Drukājam hronoloģiskā secībā
    ).flatten.sorted.map(_._2).mkString("\n\n")
  }

  def reportSuccess(datasetName: String, stats: String): Future[Unit] = {
    if (reportProblems) {
      val now = Instant.now()
      val reportableStatus = synchronized {
        // Stāvokļa nolasīšana un atjaunināšana notiek atomāri
        val oldOpt = statuses.get(datasetName)
        // && binds tighter than ||. A success is mailed if errors were already mailed, or if
        // unmailed problems exist and the interval since the last report has passed.
        val shouldSend  = {
          val template = oldOpt.getOrElse(DatasetReportingStatus())
          // Ja par kļūdām jau ir ziņots, vai arī ir problēmas un kopš pēdējā ziņojuma ir pagājis pietiekami ilgs laiks,
          // tad sūtam ziņu; pretējā gadījumā neko nesūtām
          (template.errorsReported || template.problems.nonEmpty && template.lastReport.nonEmpty && template.lastReport.get.plus(reportProblemsInterval).isBefore(now))
        }

        val status = oldOpt.getOrElse(DatasetReportingStatus()).copy(successMessage = stats, successTimestamp = Some(now))

        // Ja ziņa tiek sūtīta, tad saglabājam tīru stāvokli ar jaunāko veiksmīgo sinhronizāciju un ziņojuma laiku
        val toStore = if (shouldSend) DatasetReportingStatus().copy(successMessage = stats, successTimestamp = Some(now), lastReport = Some(now)) else status
        statuses.put(datasetName, toStore)
        if (shouldSend) {
          Some(status)
        } else {
          None
        }
      }
      reportableStatus.map(status => Connector.infoToDagr.sendMail(s"Datu kopas $datasetName sinhronizācija veiksmīga", summary(status))).getOrElse(Future.successful(()))
    } else Future.successful(())
  }

  def reportProblem(datasetName: String, problem: String, mustSendNow: Boolean): Future[Unit] = reportFailure(datasetName, problem, mustSendNow)

  def reportFailure(datasetName: String, problem: String, mustSendNow: Boolean): Future[Unit] = {
    if (reportProblems) {
      val now = Instant.now
      val reportableStatus = synchronized {
        // Stāvokļa nolasīšana un atjaunināšana notiek atomāri
        val oldOpt = statuses.get(datasetName)
        val shouldSend  = {
          // Ja vēl neesam ziņojuši, vai arī kopš pēdējā ziņojuma ir pagājis pietiekami ilgs laiks, tad sūtam ziņu.
          // Ja ziņa jāsūta nekavējoties, sūtam vienmēr
          mustSendNow || oldOpt.isEmpty || oldOpt.exists(old => old.lastReport.isEmpty || old.lastReport.get.plus(reportProblemsInterval).isBefore(now))
        }

        val modifiedStatus = {
          val template = oldOpt.getOrElse(DatasetReportingStatus())
          template.copy(
            lastReport = if (shouldSend) Some(now) else template.lastReport,
            problems = addProblem(template.problems, problem), firstErrorTimestamp = template.firstErrorTimestamp.orElse(Some(now)),
            lastErrorTimestamp = Some(now), errorsReported = if (shouldSend) true else template.errorsReported
          )
        }
        statuses.put(datasetName, modifiedStatus)
        if (shouldSend) {
          Some(modifiedStatus)
        } else {
          None
        }
      }

      reportableStatus.map(status => Connector.infoToDagr.sendMail(s"Datu kopas $datasetName sinhronizācijas kļūda", summary(status)))
        .getOrElse(Future.successful(()))
    } else Future.successful(())
  }

  /**
    * Pievieno problēmu sarakstam, kas satur iepriekš novērotās problēmas. Ja problēmu skaits pārsniedz pieļaujamo,
    * tad priekšpēdējā pozīcijā izvada summāro informāciju par atlikušajām problēmām.
    *
    * @param problems  Iepriekšējo problēmu saraksts, kur katram problēmas aprakstam atbilst tās atkārtojumu skaits
    * @param problem   Problēmas apraksts
    * @return          Jauns problēmu saraksts ar pievienotu jaunāko problēmu.
    */
  private def addProblem(problems: ListMap[String, Long], problem: String): ListMap[String, Long] = {
    // Keys are the untrimmed text, so problems differing only in surrounding whitespace are
    // counted separately.
    if (problems.contains(problem)) {
      // Ja šāda problēma jau sarakstā eksistē, vienkārši palielinam tās atkārtojuma skaitu par vienu
      problems + (problem -> (problems(problem) + 1))
    } else {
      if (problems.size < maxProblems) {
        // Ja problēmu skaits vēl nepārsniedz pieļaujamo un šī ir jauna problēma, tad to pievienojam
        problems + (problem -> 1L)
      } else {
        // Ja mums atkal par daudz problēmu, tad nometam dažas pēdējās un apvienojam tās vienā kopīgā problēmā
        val kept = problems.take(maxProblems - 2)
        //noinspection ScalaUnnecessaryParentheses
        val withOthers = kept + ("(citas problēmas)" -> (problems.drop(maxProblems - 2).map(_._2).sum))
        withOthers + (problem -> 1L)
      }
    }
  }
}
