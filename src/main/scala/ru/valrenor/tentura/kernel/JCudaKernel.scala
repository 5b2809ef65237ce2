package ru.valrenor.tentura.kernel

import java.io.FileNotFoundException
import java.nio.file.Files

import jcuda.driver.{CUcontext, CUdevice, CUfunction, CUmodule, JCudaDriver}

trait JCudaKernel {
  val function: CUfunction
}

object JCudaKernel {
  private lazy val context: CUcontext = {
    JCudaDriver.setExceptionsEnabled(true)
    JCudaDriver.cuInit(0)
    val device = new CUdevice
    JCudaDriver.cuDeviceGet(device, 0)
    val context = new CUcontext
    JCudaDriver.cuCtxCreate(context, 0, device)
    context
  }

  /**
   * Turns on JCuda's exceptions and creates a context on device 0, once however often it is called.
   */
  def init(): Unit = context

  /**
   * Compiles the resource path + name + ".cu" to PTX with nvcc and loads functionName from it.
   */
  def loadKernel(name: String, path: String, functionName: String): CUfunction = {
    init()
    val resource = path + name + ".cu"
    val source = Option(getClass.getClassLoader.getResourceAsStream(resource))
      .getOrElse(throw new FileNotFoundException(s"No kernel source $resource"))
    val directory = Files.createTempDirectory("kernel")
    val cu = directory.resolve(name + ".cu")
    val ptx = directory.resolve(name + ".ptx")
    try Files.copy(source, cu) finally source.close()
    val nvcc = new ProcessBuilder("nvcc", "-ptx", cu.toString, "-o", ptx.toString).inheritIO().start()
    if (nvcc.waitFor() != 0) throw new IllegalStateException(s"nvcc could not compile $resource")
    val module = new CUmodule
    JCudaDriver.cuModuleLoad(module, ptx.toString)
    val function = new CUfunction
    JCudaDriver.cuModuleGetFunction(function, module, functionName)
    function
  }
}
