package ru.valrenor.samples.jcuda

import java.io.{ByteArrayOutputStream, FileNotFoundException}

import jcuda.CudaException
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Assume.assumeTrue
import org.junit.{Before, Test}
import ru.valrenor.tentura.kernel.JCudaKernel

class KernelsTest {
  @Before def jcudaNatives(): Unit =
    assumeTrue("JCuda serves no natives for this machine", System.getProperty("os.arch") == "amd64")

  private def run(sample: App): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(sample.main(Array.empty))
    out.toString
  }

  @Test def sampleMatrixMultiplicationPrintsTwelveKernelTimes(): Unit =
    assertEquals(12, "kernel time: \\d+".r.findAllIn(run(SampleMatrixMultiplication)).size)

  @Test def sampleTiledMatrixMultiplicationPrintsTwelveKernelTimes(): Unit =
    assertEquals(12, "kernel time: \\d+".r.findAllIn(run(SampleTiledMatrixMultiplication)).size)

  @Test def matrixKernelsCoverPartialTilesWithColumnsInXAndRowsInY(): Unit = {
    val c = new Matrix(20, 257)
    val plain = new MatrixMultiplicationKernel
    val tiled = new TiledMatrixMultiplicationKernel
    assertEquals(((17, 2, 1), (16, 16, 1)), (plain.gridSize(c), plain.blockSize(c)))
    assertEquals(((17, 2, 1), (16, 16, 1)), (tiled.gridSize(c), tiled.blockSize(c)))
  }

  @Test def loadKernelFailsOnMissingSourceFailedCompileAndUnknownFunction(): Unit = {
    assertThrows(classOf[FileNotFoundException], () => JCudaKernel.loadKernel("Missing", "", "add"))
    assertThrows(classOf[IllegalStateException], () => JCudaKernel.loadKernel("Broken", "", "add"))
    assertThrows(classOf[CudaException], () => JCudaKernel.loadKernel("MatrixMultiplicationKernel", "", "missing"))
  }
}
