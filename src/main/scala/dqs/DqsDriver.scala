/*
 * Builds a synthetic dataset of Record rows for one date, runs a Deequ verification with one check
 * that forbids the value 1, saves the computed metrics to a filesystem repository, and logs every
 * failing constraint. main expects three positional arguments: a mode, a date and a repository
 * path. The mode picks clean data, or the same data plus one planted row with value 1. The
 * SparkSession, logger and Random on the object are shared by every method.
 */
package dqs

import org.apache.log4j.Logger
import org.apache.log4j.Level
import org.apache.spark.sql.SparkSession

import com.amazon.deequ.{VerificationResult, VerificationSuite}
import com.amazon.deequ.checks.CheckStatus._
import com.amazon.deequ.checks.{ Check, CheckLevel }
import com.amazon.deequ.constraints.ConstraintStatus
import com.amazon.deequ.repository.ResultKey
import com.amazon.deequ.repository.fs.FileSystemMetricsRepository

import java.util.Random

object DqsDriver {

  val spark: SparkSession = SparkSession.builder().getOrCreate()
  val logger: Logger = Logger.getLogger("DqsDriver")
  logger.setLevel(Level.INFO)
  val r: Random = new Random()

  def showResults(verificationResult: VerificationResult): Unit = {
    // Overall status leaves Success when any check ends in Warning or Error, so the Warning-level
    // check below also leads into the else branch.
    if (verificationResult.status == Success) {
      logger.info("The data passed the test, everything is fine!")
    } else {
      logger.warn("We found errors in the data:\n")

      val resultsForAllConstraints = verificationResult.checkResults
        .flatMap { case (_, checkResult) => checkResult.constraintResults }

      resultsForAllConstraints
        .filter { _.status != ConstraintStatus.Success }
        .foreach { result => logger.warn(s"${result.constraint}: ${result.message.get}") }
    }
  }

  /** Our custom DQ check! */
  def noRetailMerchantAllowed(columnName: String): Check = {
    Check(CheckLevel.Warning, "Is not a retail merchant")
      .satisfies(s"$columnName not in (1)", "No retail id allowed")
  }

  def generateHealthyData(date: String): org.apache.spark.sql.Dataset[Record] = {
    import spark.implicits._
    // Values run from 2 up to a random bound between 1250 and 1349; for example, nextDouble 0.5
    // gives 2 to 1300, which is 1299 rows and never a 1.
    spark.createDataset((2 to (1250 + 100 * r.nextDouble()).toInt).map(Record(date, _)))
  }

  def generateUnhealthyData(date: String): org.apache.spark.sql.Dataset[Record] = {
    import spark.implicits._
    // Appends exactly one row with value 1, which is the only way the check can fail.
    generateHealthyData(date).unionAll(spark.createDataset(Seq(Record(date, 1))))
  }

  def main(argsArray: Array[String]): Unit = {
    val args = argsArray.toSeq
    logger.info(s"Starting DqsDriver with args=${args} spark=${spark}")
    // Any first argument other than "healthy" selects the unhealthy data.
    val healthy = args(0) == "healthy"
    val date = args(1)
    val repositoryPath = args(2)

    val repository = FileSystemMetricsRepository(spark, repositoryPath)

    logger.info(s"Running for date=$date, healthy=${healthy}")
    val dataToAnalyze = if (healthy) generateHealthyData(date).toDF() else generateUnhealthyData(date).toDF()

    // Keyed by the current time, with tags so stored metrics can be found by date and dataset
    // name.
    val resultKey = ResultKey(System.currentTimeMillis(), Map("datasetDate" -> date, "datasetName" -> "example"))

    val checks = Seq(noRetailMerchantAllowed("value"))
    val verificationResult = { VerificationSuite()
      .onData(dataToAnalyze)
      .addChecks(checks)
      .useRepository(repository)
      .saveOrAppendResult(resultKey)
      .run()
    }

    showResults(verificationResult)
  }
}
