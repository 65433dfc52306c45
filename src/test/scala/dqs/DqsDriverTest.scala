/*
 * Checks DqsDriver end to end by running its main with a mode, dataset date and metrics path, then
 * loading the saved Deequ results to read each result key and its Compliance metric. Other tests
 * call its check and data generators directly to confirm that healthy data passes and unhealthy
 * data carries one value-1 row.
 */
package dqs

import com.amazon.deequ.VerificationSuite
import com.amazon.deequ.checks.CheckStatus
import com.amazon.deequ.repository.fs.FileSystemMetricsRepository
import org.junit.Assert._
import org.junit.Test

import java.nio.file.Files

class DqsDriverTest {

  /** Runs main for each (mode, date) into one new repository; gives each saved result's key and Compliance. */
  private def runs(modesAndDates: (String, String)*) = {
    // A new temporary directory per call keeps results from other tests out of the loaded
    // repository.
    val path = Files.createTempDirectory("dqs").resolve("m.json").toString
    // Every run writes into the same path, so the load returns all of their results together.
    modesAndDates.foreach { case (mode, date) => DqsDriver.main(Array(mode, date, path)) }
    FileSystemMetricsRepository(DqsDriver.spark, path).load().get()
      .map(r => r.resultKey -> r.analyzerContext.allMetrics.find(_.name == "Compliance").get.value.get)
  }

  @Test def healthyRunSavesFullCompliance(): Unit = {
    // Throws a MatchError unless exactly one result was saved.
    val Seq((key, compliance)) = runs("healthy" -> "2026-12-15")
    assertEquals("2026-12-15", key.tags("datasetDate"))
    assertEquals(1.0, compliance)
  }

  @Test def otherModesRunUnhealthyAndEachRunKeepsItsResult(): Unit = {
    // Capitalized "Healthy" is expected to behave like "unhealthy", with Compliance below 1.0.
    val results = runs("unhealthy" -> "2026-12-16", "Healthy" -> "2026-12-17")
    // Sorting makes the assertion independent of the order in which the repository loads results.
    assertEquals(Seq("2026-12-16", "2026-12-17"), results.map(_._1.tags("datasetDate")).sorted)
    results.foreach { case (_, compliance) => assertTrue(compliance.asInstanceOf[Double] < 1.0) }
  }

  @Test def retailCheckPassesHealthyDataAndWarnsOnUnhealthy(): Unit = {
    def status(data: org.apache.spark.sql.Dataset[Record]) =
      VerificationSuite().onData(data.toDF()).addCheck(DqsDriver.noRetailMerchantAllowed("value")).run().status
    assertEquals(CheckStatus.Success, status(DqsDriver.generateHealthyData("2026-12-15")))
    assertEquals(CheckStatus.Warning, status(DqsDriver.generateUnhealthyData("2026-12-15")))
  }

  @Test def generatedDataHoldsTwoUpToTheEndAndUnhealthyOneRetailRow(): Unit = {
    val healthy = DqsDriver.generateHealthyData("2026-12-15").collect().toSeq
    val (retail, rest) = DqsDriver.generateUnhealthyData("2026-12-15").collect().toSeq.partition(_.value == 1)
    assertEquals(Seq(Record("2026-12-15", 1)), retail)
    // The end value varies from one run to another, so only its range is asserted; for example, an
    // end of 1300 expects the 1299 rows 2 to 1300.
    for (rows <- Seq(healthy, rest); end = rows.map(_.value).max) {
      assertTrue(s"end $end", end >= 1250 && end <= 1349)
      assertEquals((2 to end).map(Record("2026-12-15", _)), rows.sortBy(_.value))
    }
  }
}
