/*
 * Holds a dense float matrix row-major in one flat array, so element (r, c) sits at r * columns +
 * c. Constructors and both copy methods fill that array from 2D or flat input, to2DArray rebuilds
 * separate rows, and * computes the product on the host.
 */
package ru.valrenor.samples.jcuda

import Matrix._

class Matrix(matrix: Array[Array[Float]]) {
  val rows: Int = Matrix.rows(matrix)
  /**
   * Width comes from the first row only, and an empty array yields 0 x 0; a later row shorter than
   * this makes System.arraycopy throw.
   */
  val columns: Int = Matrix.columns(matrix)
  val values: Array[Float] = new Array[Float](rows * columns)
  // Runs after values is allocated, since field initializers execute in order.
  copyInternal(matrix)

  def this(r: Int, c: Int) = {
    this(new2DArray(r, c))
  }

  private def copyInternal(m: Array[Array[Float]]): Unit = {
    m.indices.foreach(rowIndex => System.arraycopy(m(rowIndex), 0, values, rowIndex * columns, columns))
  }

  def copy(m: Array[Array[Float]]): Unit = {
    if (Matrix.rows(m) == rows && Matrix.columns(m) == columns) copyInternal(m)
    else throw new IndexOutOfBoundsException(s"Shapes not match: expected $rows x $columns but was ${Matrix.rows(m)} x ${Matrix.columns(m)}")
  }

  def copy(v:Array[Float]) {
    if (rows * columns != v.length) throw new IndexOutOfBoundsException(s"Shapes not match: expected ${rows * columns} elements but was ${v.length}")
    System.arraycopy(v, 0, values, 0, v.length)
  }

  def to2DArray(): Array[Array[Float]] = {
    val ret = new Array[Array[Float]](rows)
    for (rowIndex <-0 until rows) {
      ret(rowIndex) = new Array[Float](columns)
      System.arraycopy(values, rowIndex * columns, ret(rowIndex), 0, columns)
    }
    ret
  }

  def *(other:Matrix):Matrix = {
    if (columns != other.rows) throw new IndexOutOfBoundsException(s"Shapes not match: expected $columns rows but was ${other.rows}")
    val ret = new Matrix(rows, other.columns)
    for (r <- 0 until rows; c <- 0 until other.columns)
      // Dot product of row r with column c; for a 2x3 times 3x2, entry (1,0) sums values(3 + k) *
      // other.values(k * 2) over k = 0..2.
      ret.values(r * other.columns + c) = (0 until columns).map(k => values(r * columns + k) * other.values(k * other.columns + c)).sum
    ret
  }

}

object Matrix {
  def apply(matrix: Array[Array[Float]]) = new Matrix(matrix)

  def rows(matrix: Array[Array[Float]]) = matrix.length

  /**
   * Checks length first so an empty array never indexes row 0.
   */
  def columns(matrix: Array[Array[Float]]) = if (matrix.length > 0) matrix(0).length else 0

  def new2DArray(rows:Int, columns:Int):Array[Array[Float]] = {
    val ret = new Array[Array[Float]](rows)
    for (rowIndex <-0 until rows) {
      ret(rowIndex) = new Array[Float](columns)
    }
    ret
  }
}
