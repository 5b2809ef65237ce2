/*
 * Times the GPU matrix product: each multiply call builds two random 256x256 matrices, copies them
 * to device memory, launches the kernel sized from the output c, measures the launch until
 * synchronisation, then copies c back and frees all three buffers.
 */
package ru.valrenor.samples.jcuda

import java.util.Random

import jcuda.{Pointer, Sizeof}
import jcuda.driver.{JCudaDriver, CUdeviceptr}
import org.scalameter.{Key, Warmer, config}
import ru.valrenor.tentura.kernel.JCudaKernel

object SampleMatrixMultiplication extends App {
  val N = 256
  val FEATS = 256
  val standardConfig = config(
    Key.exec.minWarmupRuns -> 20,
    Key.exec.maxWarmupRuns -> 40,
    Key.exec.benchRuns -> 25,
    Key.verbose -> true
  ) withWarmer(new Warmer.Default)

  // Runs before MatrixMultiplicationKernel is constructed, whose field initializer calls
  // loadKernel.
  JCudaKernel.init()
  val kernel = new MatrixMultiplicationKernel

  /**
   * Returns N rows of FEATS Gaussian values; a times b is only well shaped because N equals FEATS.
   */
  def createMatrix(): Array[Array[Float]] = {
    val rnd = new Random
    val matrix = new Array[Array[Float]](N)
    for {
      i <- matrix.indices
    } {
      matrix(i) = new Array[Float](FEATS)
      for {
        j <- matrix(i).indices
      } {
        matrix(i)(j) = rnd.nextGaussian().toFloat
      }
    }
    matrix
  }

  def multiply(kernel: MatrixMultiplicationKernel) = {
    val a = new Matrix(createMatrix())
    val b = new Matrix(createMatrix())
    val c = new Matrix(a.rows, b.columns)

    val blockSize = kernel.blockSize(c)
    val gridSize = kernel.gridSize(c)

    val deviceInputA = new CUdeviceptr
    // Sizes are in bytes.
    JCudaDriver.cuMemAlloc(deviceInputA, a.rows * a.columns * Sizeof.FLOAT)
    JCudaDriver.cuMemcpyHtoD(deviceInputA, Pointer.to(a.values), a.rows * a.columns * Sizeof.FLOAT)
    val deviceInputB = new CUdeviceptr
    JCudaDriver.cuMemAlloc(deviceInputB, b.rows * b.columns * Sizeof.FLOAT)
    JCudaDriver.cuMemcpyHtoD(deviceInputB, Pointer.to(b.values), b.rows * b.columns * Sizeof.FLOAT)
    val deviceOutputC = new CUdeviceptr
    JCudaDriver.cuMemAlloc(deviceOutputC, c.rows * c.columns * Sizeof.FLOAT)
    // Argument order must match the kernel signature: three device pointers, then the rows and
    // columns of a, b and c, each passed as a one-element Int array.
    val kernelParams = Pointer.to(Pointer.to(deviceInputA),
      Pointer.to(deviceInputB), Pointer.to(deviceOutputC),
      Pointer.to(Array[Int](a.rows)),
      Pointer.to(Array[Int](a.columns)),
      Pointer.to(Array[Int](b.rows)),
      Pointer.to(Array[Int](b.columns)),
      Pointer.to(Array[Int](c.rows)),
      Pointer.to(Array[Int](c.columns)))

    val t1 = System.nanoTime()
    JCudaDriver.cuLaunchKernel(kernel.function,
      gridSize._1, gridSize._2, gridSize._3, // Grid dimension
      blockSize._1, blockSize._2, blockSize._3, // Block dimension
      0, null, // Shared memory size and stream
      kernelParams, null) // Kernel- and extra parameters
    // Kernel launches are asynchronous, so without this wait t2 would measure only the launch
    // call.
    JCudaDriver.cuCtxSynchronize()
    val t2 = System.nanoTime()
    println("kernel time: " + (t2 - t1))

    // Read back after synchronisation so c holds the finished result.
    JCudaDriver.cuMemcpyDtoH(Pointer.to(c.values), deviceOutputC, c.rows * c.columns * Sizeof.FLOAT)
    JCudaDriver.cuMemFree(deviceInputA)
    JCudaDriver.cuMemFree(deviceInputB)
    JCudaDriver.cuMemFree(deviceOutputC)
    c
  }

  // One call here plus eleven from the 0 to 10 loop gives twelve timed runs.
  multiply(kernel)
  for (i <- 0 to 10) {
    multiply(kernel)
  }
}
