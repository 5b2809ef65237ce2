/*
 * Supplies a loaded CUDA kernel with launch geometry sized by element count n, tiling along y.
 */
package ru.valrenor.samples.jcuda

import jcuda.driver.CUfunction
import ru.valrenor.samples.jcuda.VectorOpKernel.TILE_LENGTH
import ru.valrenor.tentura.kernel.JCudaKernel

object VectorOpKernel {
  /**
   * Threads per block along y, shared by blockSize and gridSize.
   */
  val TILE_LENGTH = 16
}

class VectorOpKernel extends JCudaKernel {
  override val function: CUfunction = JCudaKernel.loadKernel("VectorOp", "", "l2")

  /**
   * n is unused here; every block has TILE_LENGTH threads.
   */
  def blockSize(n: Int): (Int, Int, Int) = (1, TILE_LENGTH, 1)

  /**
   * Tiles run along y; ceiling division, e.g. n = 33 gives 3 blocks.
   */
  def gridSize(n: Int): (Int, Int, Int) = (1, (n - 1) / TILE_LENGTH + 1, 1)
}
