/*
 * A plain stand-in for the CUDA driver library (libcuda.so.1), for machines with no GPU and no
 * NVIDIA driver; it is not a GPU. Device memory is host memory, so allocations and copies are
 * real. A module is a PTX file read into memory and its functions are found by their .entry
 * names. A launch checks its function and block size but runs no kernel, so results stay as the
 * device memory held them. Only the driver functions that JCuda calls for this project are here.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int CUresult;
enum {
  CUDA_SUCCESS = 0,
  CUDA_ERROR_INVALID_VALUE = 1,
  CUDA_ERROR_OUT_OF_MEMORY = 2,
  CUDA_ERROR_NOT_INITIALIZED = 3,
  CUDA_ERROR_INVALID_DEVICE = 101,
  CUDA_ERROR_INVALID_CONTEXT = 201,
  CUDA_ERROR_FILE_NOT_FOUND = 301,
  CUDA_ERROR_INVALID_HANDLE = 400,
  CUDA_ERROR_NOT_FOUND = 500
};

typedef struct { char *ptx; } Module;
typedef struct { const char *entry; } Function;

static int initialized;
static void *current_context;

#define REQUIRE_CONTEXT \
  if (!initialized) return CUDA_ERROR_NOT_INITIALIZED; \
  if (!current_context) return CUDA_ERROR_INVALID_CONTEXT

CUresult cuInit(unsigned int flags) {
  if (flags != 0) return CUDA_ERROR_INVALID_VALUE;
  initialized = 1;
  return CUDA_SUCCESS;
}

CUresult cuDeviceGet(int *device, int ordinal) {
  if (!initialized) return CUDA_ERROR_NOT_INITIALIZED;
  if (ordinal != 0) return CUDA_ERROR_INVALID_DEVICE;
  *device = ordinal;
  return CUDA_SUCCESS;
}

CUresult cuCtxCreate_v2(void **context, unsigned int flags, int device) {
  if (!initialized) return CUDA_ERROR_NOT_INITIALIZED;
  if (device != 0) return CUDA_ERROR_INVALID_DEVICE;
  current_context = *context = malloc(1);
  return CUDA_SUCCESS;
}

CUresult cuModuleLoad(Module **module, const char *fileName) {
  REQUIRE_CONTEXT;
  FILE *file = fopen(fileName, "rb");
  if (!file) return CUDA_ERROR_FILE_NOT_FOUND;
  fseek(file, 0, SEEK_END);
  long size = ftell(file);
  rewind(file);
  Module *loaded = malloc(sizeof *loaded);
  loaded->ptx = calloc(size + 1, 1);
  fread(loaded->ptx, 1, size, file);
  fclose(file);
  *module = loaded;
  return CUDA_SUCCESS;
}

CUresult cuModuleGetFunction(Function **function, Module *module, const char *name) {
  REQUIRE_CONTEXT;
  if (!module) return CUDA_ERROR_INVALID_HANDLE;
  char entry[512];
  snprintf(entry, sizeof entry, ".entry %s(", name);
  const char *found = strstr(module->ptx, entry);
  if (!found) return CUDA_ERROR_NOT_FOUND;
  Function *loaded = malloc(sizeof *loaded);
  loaded->entry = found;
  *function = loaded;
  return CUDA_SUCCESS;
}

CUresult cuMemAlloc_v2(uint64_t *pointer, size_t bytes) {
  REQUIRE_CONTEXT;
  if (bytes == 0) return CUDA_ERROR_INVALID_VALUE;
  void *memory = malloc(bytes);
  if (!memory) return CUDA_ERROR_OUT_OF_MEMORY;
  *pointer = (uintptr_t) memory;
  return CUDA_SUCCESS;
}

CUresult cuMemFree_v2(uint64_t pointer) {
  REQUIRE_CONTEXT;
  free((void *) (uintptr_t) pointer);
  return CUDA_SUCCESS;
}

CUresult cuMemcpyHtoD_v2(uint64_t device, const void *host, size_t bytes) {
  REQUIRE_CONTEXT;
  memcpy((void *) (uintptr_t) device, host, bytes);
  return CUDA_SUCCESS;
}

CUresult cuMemcpyDtoH_v2(void *host, uint64_t device, size_t bytes) {
  REQUIRE_CONTEXT;
  memcpy(host, (const void *) (uintptr_t) device, bytes);
  return CUDA_SUCCESS;
}

CUresult cuLaunchKernel(Function *function, unsigned int gridX, unsigned int gridY, unsigned int gridZ,
                        unsigned int blockX, unsigned int blockY, unsigned int blockZ, unsigned int sharedBytes,
                        void *stream, void **params, void **extra) {
  REQUIRE_CONTEXT;
  if (!function || !function->entry) return CUDA_ERROR_INVALID_HANDLE;
  uint64_t threads = (uint64_t) blockX * blockY * blockZ;
  if (threads < 1 || threads > 1024) return CUDA_ERROR_INVALID_VALUE;
  return CUDA_SUCCESS;
}

CUresult cuCtxSynchronize(void) {
  REQUIRE_CONTEXT;
  return CUDA_SUCCESS;
}
