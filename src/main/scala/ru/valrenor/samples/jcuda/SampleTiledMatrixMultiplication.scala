/*
 * Fills two random N-by-FEATS float matrices, copies them into device memory, launches the tiled
 * multiplication kernel, and copies the product back into c before freeing all three device
 * buffers. The launch shape comes from the kernel object, and only the launch plus synchronisation
 * is timed. The App body runs twelve multiplications in total.
 */
package ru.valrenor.samples.jcuda

import jcuda.{Pointer, Sizeof}
import jcuda.driver.{CUdeviceptr, JCudaDriver}
import org.scalameter.{Key, Warmer, config}

import java.util.Random

object SampleTiledMatrixMultiplication extends App {
  val N = 256
  val FEATS = 256

  val standardConfig = config(
    Key.exec.minWarmupRuns -> 20,
    Key.exec.maxWarmupRuns -> 40,
    Key.exec.benchRuns -> 25,
    Key.verbose -> true
  ) withWarmer new Warmer.Default

  /**
   * Each call uses a new unseeded Random, so every multiply works on different standard-normal
   * data.
   */
  def createMatrix(): Array[Array[Float]] = {
    val rnd: Random = new Random
    val matrix = new Array[Array[Float]](N)
    for (i <- matrix.indices) {
      matrix(i) = new Array[Float](FEATS)
      for (j <- matrix(i).indices)
        matrix(i)(j) = rnd.nextGaussian().toFloat
    }
    matrix
  }

  def multiply(kernel: TiledMatrixMultiplicationKernel): Matrix = {
    val a = new Matrix(createMatrix())
    val b = new Matrix(createMatrix())
    // c is given a.rows by b.columns, so here it is 256 by 256.
    val c = new Matrix(a.rows, b.columns)

    val blockSize = kernel.blockSize(c)
    val gridSize = kernel.gridSize(c)

    val deviceInputA = new CUdeviceptr
    JCudaDriver.cuMemAlloc(deviceInputA, a.rows * a.columns * Sizeof.FLOAT)
    JCudaDriver.cuMemcpyHtoD(deviceInputA, Pointer.to(a.values), a.rows * a.columns * Sizeof.FLOAT)

    val deviceInputB = new CUdeviceptr
    JCudaDriver.cuMemAlloc(deviceInputB, b.rows * b.columns * Sizeof.FLOAT)
    JCudaDriver.cuMemcpyHtoD(deviceInputB, Pointer.to(b.values), b.rows * b.columns * Sizeof.FLOAT)

    val deviceOutputC = new CUdeviceptr
    JCudaDriver.cuMemAlloc(deviceOutputC, c.rows * c.columns * Sizeof.FLOAT)

    // Each argument is a pointer to a host value, in the order the kernel expects: three device
    // buffers, then six dimensions.
    val kernelParams = Pointer.to(
      Pointer.to(deviceInputA),
      Pointer.to(deviceInputB),
      Pointer.to(deviceOutputC),
      Pointer.to(Array[Int](a.rows)),
      Pointer.to(Array[Int](a.columns)),
      Pointer.to(Array[Int](b.rows)),
      Pointer.to(Array[Int](b.columns)),
      Pointer.to(Array[Int](c.rows)),
      Pointer.to(Array[Int](c.columns))
    )

    // cuLaunchKernel returns before the kernel finishes, so cuCtxSynchronize is needed for t2 - t1
    // to cover execution, in nanoseconds.
    val t1 = System.nanoTime()
    JCudaDriver.cuLaunchKernel(kernel.function,
      gridSize._1, gridSize._2, gridSize._3, // Grid dimension
      blockSize._1, blockSize._2, blockSize._3, // Block dimension
      0, null, // Shared memory size and stream
      kernelParams, null // Kernel- and extra parameters
    )
    JCudaDriver.cuCtxSynchronize()
    val t2 = System.nanoTime()
    println(s"kernel time: ${t2 - t1}")
    // The copy back comes after synchronisation, so c holds the finished product.
    JCudaDriver.cuMemcpyDtoH(Pointer.to(c.values), deviceOutputC, c.rows * c.columns * Sizeof.FLOAT)
    JCudaDriver.cuMemFree(deviceInputA)
    JCudaDriver.cuMemFree(deviceInputB)
    JCudaDriver.cuMemFree(deviceOutputC)
    c
  }

  val kernel = new TiledMatrixMultiplicationKernel
  multiply(kernel)
  // The call above plus 0 to 10 inclusive gives twelve runs.
  for (i <- 0 to 10) multiply(kernel)
}
