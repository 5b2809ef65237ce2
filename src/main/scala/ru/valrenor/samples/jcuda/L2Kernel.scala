/*
 * Wraps the device function l2 from module Norms, launched as one block of TILE_LENGTH (128)
 * threads whatever n is.
 */
package ru.valrenor.samples.jcuda

import jcuda.driver.CUfunction
import ru.valrenor.tentura.kernel.JCudaKernel

object L2Kernel {
  val TILE_LENGTH = 128
}

class L2Kernel extends JCudaKernel {
  override val function: CUfunction = JCudaKernel.loadKernel("Norms", "", "l2")

  def blockSize(n: Int): (Int, Int, Int) = (L2Kernel.TILE_LENGTH, 1, 1)

  def gridSize(n: Int): (Int, Int, Int) = (1, 1, 1)

}
