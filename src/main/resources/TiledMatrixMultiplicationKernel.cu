#define TILE_WIDTH 16

// C = A * B over TILE_WIDTH x TILE_WIDTH tiles of A and B held in shared memory; x is the
// column of C, y its row.
extern "C" __global__ void matrixMultiplyShared(float *A, float *B, float *C, int numARows, int numAColumns,
                                                int numBRows, int numBColumns, int numCRows, int numCColumns) {
  __shared__ float tileA[TILE_WIDTH][TILE_WIDTH];
  __shared__ float tileB[TILE_WIDTH][TILE_WIDTH];
  int row = blockIdx.y * TILE_WIDTH + threadIdx.y;
  int column = blockIdx.x * TILE_WIDTH + threadIdx.x;
  float sum = 0;
  for (int tile = 0; tile < (numAColumns - 1) / TILE_WIDTH + 1; tile++) {
    int aColumn = tile * TILE_WIDTH + threadIdx.x;
    int bRow = tile * TILE_WIDTH + threadIdx.y;
    tileA[threadIdx.y][threadIdx.x] = row < numARows && aColumn < numAColumns ? A[row * numAColumns + aColumn] : 0;
    tileB[threadIdx.y][threadIdx.x] = bRow < numBRows && column < numBColumns ? B[bRow * numBColumns + column] : 0;
    __syncthreads();
    for (int k = 0; k < TILE_WIDTH; k++) {
      sum += tileA[threadIdx.y][k] * tileB[k][threadIdx.x];
    }
    __syncthreads();
  }
  if (row < numCRows && column < numCColumns) {
    C[row * numCColumns + column] = sum;
  }
}
