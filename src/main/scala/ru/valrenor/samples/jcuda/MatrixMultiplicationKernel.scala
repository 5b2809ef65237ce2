/*
 * Wraps matrixMultiply from module MatrixMultiplicationKernel, sizing 16x16 thread blocks and a
 * grid that covers every element of the output matrix.
 */
package ru.valrenor.samples.jcuda

import jcuda.driver.CUfunction
import ru.valrenor.tentura.kernel.JCudaKernel

object MatrixMultiplicationKernel {
  val TILE_WIDTH = 16
}

class MatrixMultiplicationKernel extends JCudaKernel {
  override val function: CUfunction = JCudaKernel.loadKernel("MatrixMultiplicationKernel", "", "matrixMultiply")

  def blockSize(c:Matrix): (Int, Int, Int) = (MatrixMultiplicationKernel.TILE_WIDTH, MatrixMultiplicationKernel.TILE_WIDTH, 1)

  /**
   * Ceiling division per axis: 256 columns gives (255 / 16) + 1 = 16 blocks, 17 columns gives 2.
   */
  def gridSize(c:Matrix): (Int, Int, Int) = (((c.columns - 1) / MatrixMultiplicationKernel.TILE_WIDTH) + 1, ((c.rows - 1) / MatrixMultiplicationKernel.TILE_WIDTH) + 1, 1)

}
