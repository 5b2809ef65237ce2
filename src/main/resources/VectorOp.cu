// norms[i] = the L2 norm of vector i of n, each of length elements stored one after another;
// one thread per vector along y.
extern "C" __global__ void l2(float *vectors, float *norms, int n, int length) {
  int i = blockIdx.y * blockDim.y + threadIdx.y;
  if (i < n) {
    float sum = 0;
    for (int j = 0; j < length; j++) {
      sum += vectors[i * length + j] * vectors[i * length + j];
    }
    norms[i] = sqrtf(sum);
  }
}
