/*
 * Runs three GPU kernels on random Gaussian data and prints their results: an element-wise sum of
 * two vectors, the norm of one vector, and one norm per vector for 33 vectors packed into one
 * buffer. Each input goes through toDevice, then launch, then fromDevice. launch waits for the
 * device to finish, so the copy back that follows reads completed results. JCudaKernel.init has to
 * run before the first toDevice, because device allocation needs the context it creates.
 */
package ru.valrenor.samples.jcuda

import java.util.Random

import jcuda.{Pointer, Sizeof}
import jcuda.driver.{CUdeviceptr, CUfunction, JCudaDriver}
import ru.valrenor.tentura.kernel.JCudaKernel

object SampleVectorKernels extends App {
  val N = 1000
  val VECTORS = 33
  val rnd = new Random

  def createVector(length: Int): Array[Float] = Array.fill(length)(rnd.nextGaussian().toFloat)

  /**
   * Allocates length * Sizeof.FLOAT bytes and then fills them from the host array. For example,
   * 1000 floats take 4000 bytes.
   */
  def toDevice(values: Array[Float]): CUdeviceptr = {
    val pointer = new CUdeviceptr
    JCudaDriver.cuMemAlloc(pointer, values.length * Sizeof.FLOAT)
    JCudaDriver.cuMemcpyHtoD(pointer, Pointer.to(values), values.length * Sizeof.FLOAT)
    pointer
  }

  /**
   * Copies length floats back from the device, so length must not exceed what the pointer was
   * allocated with.
   */
  def fromDevice(pointer: CUdeviceptr, length: Int): Array[Float] = {
    val values = new Array[Float](length)
    JCudaDriver.cuMemcpyDtoH(Pointer.to(values), pointer, length * Sizeof.FLOAT)
    values
  }

  // The parameters' order and types must match the kernel's parameter list.
  def launch(function: CUfunction, gridSize: (Int, Int, Int), blockSize: (Int, Int, Int), kernelParams: Pointer*): Unit = {
    JCudaDriver.cuLaunchKernel(function,
      gridSize._1, gridSize._2, gridSize._3, // Grid dimension
      blockSize._1, blockSize._2, blockSize._3, // Block dimension
      0, null, // Shared memory size and stream
      Pointer.to(kernelParams: _*), null) // Kernel- and extra parameters
    // The launch call returns before the kernel has finished. Synchronizing here means fromDevice
    // sees the final values, and kernel errors are raised as exceptions from this call.
    JCudaDriver.cuCtxSynchronize()
  }

  JCudaKernel.init()

  val addKernel = new VectorAddKernel
  val a = toDevice(createVector(N))
  val b = toDevice(createVector(N))
  val sum = toDevice(new Array[Float](N))
  val addBlockSize = addKernel.blockSize()
  // This kernel takes the length first, then a, b and sum. The L2 and vector-op launches below put
  // their lengths after the pointers instead.
  launch(addKernel.function, addKernel.gridSize(N, addBlockSize._1), addBlockSize,
    Pointer.to(Array[Int](N)), Pointer.to(a), Pointer.to(b), Pointer.to(sum))
  println("sum: " + fromDevice(sum, N).take(5).mkString(", "))

  val l2Kernel = new L2Kernel
  val norm = toDevice(new Array[Float](1))
  launch(l2Kernel.function, l2Kernel.gridSize(N), l2Kernel.blockSize(N), Pointer.to(a), Pointer.to(norm), Pointer.to(Array[Int](N)))
  println("norm: " + fromDevice(norm, 1)(0))

  val vectorOpKernel = new VectorOpKernel
  /**
   * Holds 33 vectors of 1000 floats back to back, which is 33000 floats in one allocation.
   */
  val vectors = toDevice(createVector(VECTORS * N))
  val norms = toDevice(new Array[Float](VECTORS))
  launch(vectorOpKernel.function, vectorOpKernel.gridSize(VECTORS), vectorOpKernel.blockSize(VECTORS),
    Pointer.to(vectors), Pointer.to(norms), Pointer.to(Array[Int](VECTORS)), Pointer.to(Array[Int](N)))
  // Prints 33 comma-separated values on one line, and KernelsTest counts them.
  println("norms: " + fromDevice(norms, VECTORS).mkString(", "))
}
