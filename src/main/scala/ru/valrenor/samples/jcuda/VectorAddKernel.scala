/*
 * Loads the add kernel with 256-thread one-dimensional blocks.
 */
package ru.valrenor.samples.jcuda

import jcuda.driver.CUfunction
import ru.valrenor.tentura.kernel.JCudaKernel

class VectorAddKernel extends JCudaKernel {
  override val function: CUfunction = JCudaKernel.loadKernel("JCudaVectorAddKernel", "", "add")

  def blockSize(): (Int, Int, Int) = (256, 1, 1)

  /**
   * Rounds up so every element is covered: 1000 elements give 4 blocks.
   */
  def gridSize(numElements: Int, blockSize: Int): (Int, Int, Int) = {
    (math.ceil(numElements.toDouble / blockSize).toInt, 1, 1)
  }
}
