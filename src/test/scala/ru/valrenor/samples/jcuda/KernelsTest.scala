/*
 * Runs each sample with its console output captured and checks the printed lines. Also checks the
 * launch sizes each kernel class computes for given shapes, and the three ways loadKernel fails.
 * Each test is skipped off amd64. Elsewhere the tests need a CUDA device and nvcc on the path,
 * because the samples and loadKernel use both.
 */
package ru.valrenor.samples.jcuda

import java.io.{ByteArrayOutputStream, FileNotFoundException}

import jcuda.CudaException
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Assume.assumeTrue
import org.junit.{Before, Test}
import ru.valrenor.tentura.kernel.JCudaKernel

class KernelsTest {
  @Before def jcudaNatives(): Unit =
    // A false assumption marks the test as skipped rather than failed.
    assumeTrue("JCuda serves no natives for this machine", System.getProperty("os.arch") == "amd64")

  /**
   * Calling main runs the App object's body. Console.withOut captures what that body prints
   * through println.
   */
  private def run(sample: App): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(sample.main(Array.empty))
    out.toString
  }

  @Test def sampleMatrixMultiplicationPrintsTwelveKernelTimes(): Unit =
    assertEquals(12, "kernel time: \\d+".r.findAllIn(run(SampleMatrixMultiplication)).size)

  @Test def sampleTiledMatrixMultiplicationPrintsTwelveKernelTimes(): Unit =
    assertEquals(12, "kernel time: \\d+".r.findAllIn(run(SampleTiledMatrixMultiplication)).size)

  @Test def sampleVectorKernelsPrintsSumNormAndNorms(): Unit = {
    val lines = run(SampleVectorKernels).linesIterator.toList
    // takeWhile keeps each line's label before the colon, so "sum: 0.1, ..." becomes "sum".
    assertEquals(List("sum", "norm", "norms"), lines.map(_.takeWhile(_ != ':')))
    // Splitting the norms line on ", " gives one piece per vector; the "norms: " label stays on
    // the first piece.
    assertEquals(33, lines(2).split(", ").length)
  }

  @Test def matrixKernelsCoverPartialTilesWithColumnsInXAndRowsInY(): Unit = {
    val c = new Matrix(20, 257)
    val plain = new MatrixMultiplicationKernel
    val tiled = new TiledMatrixMultiplicationKernel
    // The matrix has 20 rows and 257 columns. Blocks of 16 need 17 blocks along x for the columns
    // (256 + 1) and 2 along y for the rows.
    assertEquals(((17, 2, 1), (16, 16, 1)), (plain.gridSize(c), plain.blockSize(c)))
    assertEquals(((17, 2, 1), (16, 16, 1)), (tiled.gridSize(c), tiled.blockSize(c)))
  }

  @Test def vectorKernelsGiveTheirLaunchSizes(): Unit = {
    val add = new VectorAddKernel
    assertEquals((4, 1, 1), add.gridSize(1000, add.blockSize()._1))
    val vectorOp = new VectorOpKernel
    assertEquals(((1, 3, 1), (1, 16, 1)), (vectorOp.gridSize(33), vectorOp.blockSize(33)))
    val l2 = new L2Kernel
    // 5000 elements still get one block of 128 threads.
    assertEquals(((1, 1, 1), (128, 1, 1)), (l2.gridSize(5000), l2.blockSize(5000)))
  }

  @Test def loadKernelFailsOnMissingSourceFailedCompileAndUnknownFunction(): Unit = {
    // There is no "Missing" resource, "Broken" exists but nvcc rejects it, and cuModuleGetFunction
    // throws for the unknown name.
    assertThrows(classOf[FileNotFoundException], () => JCudaKernel.loadKernel("Missing", "", "add"))
    assertThrows(classOf[IllegalStateException], () => JCudaKernel.loadKernel("Broken", "", "add"))
    assertThrows(classOf[CudaException], () => JCudaKernel.loadKernel("MatrixMultiplicationKernel", "", "missing"))
  }
}
