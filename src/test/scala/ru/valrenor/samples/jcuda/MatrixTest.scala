/*
 * Checks Matrix multiplication results and its shape checks, and checks that copy accepts only
 * data matching the shape, stored row-major.
 */
package ru.valrenor.samples.jcuda

import org.junit.Assert.{assertArrayEquals, assertEquals, assertThrows}
import org.junit.Test

class MatrixTest {
  @Test def multipliesRowMajorAndRejectsShapesThatDoNotMatch(): Unit = {
    val a = Matrix(Array(Array(1f, 2f, 3f), Array(4f, 5f, 6f)))
    val b = Matrix(Array(Array(7f, 8f), Array(9f, 10f), Array(11f, 12f)))
    val c = a * b
    assertEquals((2, 2), (c.rows, c.columns))
    // Worked results: 58 = 1*7 + 2*9 + 3*11, and 154 = 4*8 + 5*10 + 6*12.
    assertArrayEquals(Array(58f, 64f, 139f, 154f), c.values, 0f)
    // A 2x3 times 2x3 product has mismatched inner sizes.
    assertThrows(classOf[IndexOutOfBoundsException], () => a * a)
  }

  @Test def copiesKeepTheShapeAndTheRowMajorLayout(): Unit = {
    val m = new Matrix(2, 3)
    assertThrows(classOf[IndexOutOfBoundsException], () => m.copy(Matrix.new2DArray(3, 2)))
    assertThrows(classOf[IndexOutOfBoundsException], () => m.copy(new Array[Float](5)))
    m.copy(Array(0f, 1f, 2f, 3f, 4f, 5f))
    // Flat index 5 in a 2x3 matrix is row 1, column 2 (1 * 3 + 2).
    assertEquals(5f, m.to2DArray()(1)(2), 0f)
  }
}
