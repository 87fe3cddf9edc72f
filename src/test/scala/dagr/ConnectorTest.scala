/*
 * Tests the fpr_person dataset end to end. The constructor sets system properties and writes a
 * persons file into a temporary directory. It then starts an FPR stub that reads that file and an
 * in-memory warehouse stub, both on the configured ports. Each test calls `syncDataset` and checks
 * the stored records and the files renamed to ".done".
 */
package dagr

import java.net.URI
import java.nio.file.Files

import com.typesafe.config.ConfigFactory
import dagr.stubs.{DagrStub, FprStub}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, TestInstance}

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.jdk.CollectionConverters._

/** The jobs, run through the connector against both stand-ins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectorTest {
  private val dir = Files.createTempDirectory("fpr")
  // Set before any config is loaded here, so the loaded config and the connector see them.
  System.setProperty("input-files", dir.toString)
  System.setProperty("fpr.client_code", "TEST")
  // Only 02020222222 changed after 2026-01-06T00:00+02:00, the time used by the reload tests.
  write("persons.csv", "PersonCode;Name;Surname;BirthDate;Changed\n" +
    "01010112345;Jānis;Bērziņš;1901-01-01;2026-01-05T10:00:00+02:00\n02020222222;Anna;Kalniņa;1902-02-02;2026-01-06T11:30:00+02:00\n")
  private val config = ConfigFactory.load()
  new FprStub(URI.create(config.getString("fpr.url")).getPort, dir.resolve("persons.csv")).server.start()
  private val dagr = new DagrStub(URI.create(config.getString("dagr.url")).getPort)
  dagr.server.start()

  private def write(name: String, text: String) = Files.writeString(dir.resolve(name), text)
  private def exists(name: String) = dir.resolve(name).toFile.exists
  private def await[T](f: Future[T]) = Await.result(f, 1.minute)
  /**
   * Waits up to a minute; `syncDataset` reports failures instead of failing, so this returns
   * either way.
   */
  private def sync(): Unit = await(Connector.mainConnector.syncDataset("fpr_person"))
  private def stored = dagr.datasets("fpr_person")
  private def mails(subject: String) = dagr.mails.asScala.toSeq.filter(_._1 == subject).map(_._2)

  @Test def statusFilesAreLoadedRepressedFirst(): Unit = {
    val header = "PersonCode,StatusValueCode,StatusValueTitle,StatusValidFrom\n"
    Files.write(dir.resolve("PersonsResistanceMemberStatus.csv"), (header + "02020222222,P1,Dalībnieks,2019-01-01\n").getBytes("Cp1257"))
    Files.write(dir.resolve("PersonsPoliticallyRepressedStatus.csv"), (header + "01010112345,R1,Represēts,2020-05-04\n").getBytes("Cp1257"))
    sync()
    // The date-only StatusValidFrom comes back as midnight in the configured data timezone, here
    // offset +03:00.
    assertEquals("""{"PersonCode":"01010112345","PersonsPoliticallyRepressedStatus":{"PersonCode":"01010112345",""" +
      """"StatusValueCode":"R1","StatusValueTitle":"Represēts","StatusValidFrom":"2020-05-04T00:00:00+03:00"}}""",
      stored("01010112345/PersonsPoliticallyRepressedStatus"))
    // After one sync only the repressed file is done, which shows it is loaded before the other.
    assertTrue(exists("PersonsPoliticallyRepressedStatus.csv.done") && exists("PersonsResistanceMemberStatus.csv"))
    sync()
    assertTrue(stored.contains("02020222222/PersonsResistanceMemberStatus") && exists("PersonsResistanceMemberStatus.csv.done"))
  }

  @Test def personsToRefreshAreLoadedAndNotSentAgainUnchanged(): Unit = {
    // The first line's code is expected back without its dash.
    write("persons-to-refresh.txt", "010101-12345\n\"030303-33333\"\nno code\n")
    sync()
    assertEquals("""{"PersonCode":"01010112345","Person":{"PersonCode":"01010112345","Name":"Jānis","Surname":"Bērziņš",""" +
      """"BirthDate":"1901-01-01","Changed":"2026-01-05T10:00:00+02:00"}}""", stored("01010112345"))
    assertTrue(exists("persons-to-refresh.txt.done") && exists("persons-to-refresh.txt.next-row.done"))
    // Only the warehouse copy changes; the connector's cached status still holds the sent value,
    // so the re-read person renders the same text and is filtered out.
    stored.put("01010112345", "changed in the warehouse")
    write("persons-to-refresh.txt", "01010112345\n")
    sync()
    assertEquals("changed in the warehouse", stored("01010112345"))
  }

  @Test def afterMaxRowsTheNextSyncGoesToMonitoringFirst(): Unit = {
    write("persons-to-refresh.txt", "-\n" * 5000 + "02020222222\n")
    sync()
    // Rows 0 to 4999 were read; 0 + 5000 is below the 5001 lines, so the next row is saved and
    // monitoring gets the next turn. The third sync reads row 5000 and finishes the file.
    assertEquals("5000", Files.readString(dir.resolve("persons-to-refresh.txt.next-row")))
    sync()
    assertTrue(exists("persons-to-refresh.txt"))
    sync()
    assertTrue(exists("persons-to-refresh.txt.done"))
  }

  @Test def changesAreLoadedSinceTheConfiguredTime(): Unit = {
    write("reload-changed-since.txt", "2026-01-06T00:00+02:00")
    sync()
    assertTrue(stored("02020222222").contains("\"Name\":\"Anna\""))
    assertTrue(exists("reload-changed-since.txt.done"))
  }

  @Test def anUnconfirmedAnswerIsConsumedFirst(): Unit = {
    // Leaves a monitoring answer unconfirmed, so a request with `since` gets 409 from the stub and
    // the file is kept until a later sync.
    await(PMLP.doAsyncRequest(PMLP.monitoringFlagsRequest(None)))
    write("reload-changed-since.txt", "2026-01-06T00:00+02:00")
    sync()
    assertTrue(exists("reload-changed-since.txt"))
    sync()
    assertTrue(exists("reload-changed-since.txt.done") && !exists("reload-changed-since.txt"))
  }

  @Test def aFailedMonitoringRequestWithNoKnownStartTimeStopsChangeLoading(): Unit = {
    write("reload-changed-since.txt", "yesterday")
    sync()
    PMLP.lastSuccessfulMonitoringStartTime = null
    Files.delete(dir.resolve("reload-changed-since.txt"))
    val data = Connector.mainConnector.datasets("fpr_person")
    // Thrown directly by `source`, not returned as a failed future.
    assertTrue(assertThrows(classOf[RuntimeException], () => data.source(None, new SchedulerInfo)).getMessage.contains("reload-changed-since.txt"))
    sync()
    write("reload-changed-since.txt", "2026-01-06T00:00+02:00")
    sync()
    assertTrue(exists("reload-changed-since.txt.done"))
  }

  @Test def problemsAreMailedAndASuccessFollows(): Unit = {
    sync()
    assertTrue(mails("Datu kopas fpr_person sinhronizācijas kļūda").exists(_.contains("Notiek FPR konektora inicializācija")))
    assertTrue(mails("Datu kopas fpr_person sinhronizācija veiksmīga").exists(_.contains("pēdējā veiksmīgā sinhronizācija")))
  }

  @Test def reporterMailsOnceAnIntervalAndFoldsTooManyProblems(): Unit = {
    (1 to 26).foreach(i => await(Reporter.reportFailure("test", s"problem $i", mustSendNow = false)))
    await(Reporter.reportFailure("test", "problem 27", mustSendNow = true))
    await(Reporter.reportSuccess("test", "all done"))
    val failures = mails("Datu kopas test sinhronizācijas kļūda")
    assertEquals(2, failures.size)
    assertTrue(failures(1).contains("(citas problēmas) (×3)") && failures(1).contains("problem 27") && !failures(1).contains("problem 26"))
    assertTrue(mails("Datu kopas test sinhronizācija veiksmīga").exists(_.contains("- all done")))
  }
}
