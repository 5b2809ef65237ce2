/*
 * Gives the shared-memory matrix kernel 16-by-16 thread blocks, with blocks along x covering c's
 * columns and along y its rows.
 */
package ru.valrenor.samples.jcuda

import jcuda.driver.CUfunction
import ru.valrenor.samples.jcuda.TiledMatrixMultiplicationKernel.TILE_WIDTH
import ru.valrenor.tentura.kernel.JCudaKernel

object TiledMatrixMultiplicationKernel {
  val TILE_WIDTH = 16
}

class TiledMatrixMultiplicationKernel extends JCudaKernel {
  override val function: CUfunction = JCudaKernel.loadKernel("TiledMatrixMultiplicationKernel", "", "matrixMultiplyShared")

  def blockSize(c: Matrix): (Int, Int, Int) = (TILE_WIDTH, TILE_WIDTH, 1)

  /**
   * Ceiling division: 256 columns give (255 / 16) + 1 = 16 blocks.
   */
  def gridSize(c: Matrix): (Int, Int, Int) = ((c.columns - 1) / TILE_WIDTH + 1, (c.rows - 1) / TILE_WIDTH + 1, 1)
}
