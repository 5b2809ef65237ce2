// C = A * B, one thread per element of C: x is its column, y its row.
extern "C" __global__ void matrixMultiply(float *A, float *B, float *C, int numARows, int numAColumns,
                                          int numBRows, int numBColumns, int numCRows, int numCColumns) {
  int row = blockIdx.y * blockDim.y + threadIdx.y;
  int column = blockIdx.x * blockDim.x + threadIdx.x;
  if (row < numCRows && column < numCColumns) {
    float sum = 0;
    for (int k = 0; k < numAColumns; k++) {
      sum += A[row * numAColumns + k] * B[k * numBColumns + column];
    }
    C[row * numCColumns + column] = sum;
  }
}
