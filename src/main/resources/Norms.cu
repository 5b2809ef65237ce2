#define TILE_LENGTH 128

// norm[0] = the L2 norm of vector's n elements, in one block of TILE_LENGTH threads.
extern "C" __global__ void l2(float *vector, float *norm, int n) {
  __shared__ float sums[TILE_LENGTH];
  float sum = 0;
  for (int i = threadIdx.x; i < n; i += TILE_LENGTH) {
    sum += vector[i] * vector[i];
  }
  sums[threadIdx.x] = sum;
  __syncthreads();
  for (int stride = TILE_LENGTH / 2; stride > 0; stride /= 2) {
    if (threadIdx.x < stride) {
      sums[threadIdx.x] += sums[threadIdx.x + stride];
    }
    __syncthreads();
  }
  if (threadIdx.x == 0) {
    norm[0] = sqrtf(sums[0]);
  }
}
