/*
 * Declares the Java entry points of a native library, which the static initializer loads once when
 * the class is first initialized, so every method body runs in native code. Most methods report
 * success as a boolean, and text results come back as strings. The array parameters are passed by
 * reference, so native code can write into the caller's arrays; the read, register and single-step
 * methods take such arrays.
 */
package MacraigorApiPkg;

/**
 * Java side of the JNI binding to Macraigor's API library (native library "MacraigorApi"), which
 * drives the JTAG probe and the target behind it.
 */
public class MacraigorApi {

  static {
    // If the library is not found on java.library.path, this throws UnsatisfiedLinkError, class
    // initialization fails and none of the methods below can be called.
    System.loadLibrary("MacraigorApi");
  }

  //connection and scan chain
  public native boolean SetConnection(String device, String port, String options);
  public native boolean AnalyzeJtagScanChain(int jtagSpeed);
  public native int JtagScanChainDeviceCount();
  public native int JtagScanChainJtagID(int device);
  public native int JtagScanChainIRLength();

  //target control and status
  public native boolean InitializeTarget(int jtagSpeed, String[] cpus);
  public native boolean StopTarget();
  public native boolean ResetHaltTarget();
  public native boolean TerminateTarget();
  public native boolean GetStatus();
  public native String StatusText();
  public native String ErrorText();

  //memory
  public native int DecodeAddressSpace(String name);
  public native boolean SetRegisterBufferAddress(long address);
  /**
   * The three WriteMemory overloads differ only in the array's element type, and Java picks one at
   * compile time from the static type of the array the caller passes.
   */
  public native boolean WriteMemory(long address, int space, boolean autoIncrement, byte[] values);
  public native boolean WriteMemory(long address, int space, boolean autoIncrement, short[] values);
  public native boolean WriteMemory(long address, int space, boolean autoIncrement, int[] values);
  /**
   * The caller allocates the array and sizes it, and native code can fill it in place.
   */
  public native boolean ReadMemory(long address, int space, byte[] values);
  public native boolean ReadMemory(long address, int space, short[] values);
  public native boolean ReadMemory(long address, int space, int[] values);
  public native boolean RAMTest(long address, int space, int jtagSpeed, int size);

  //registers
  public native int GeneralPurposeRegisterListCount();
  public native String GeneralPurposeRegisterNameList(int index);
  public native String GetProgramCounterName();
  public native boolean WriteRegister(String firstRegister, long[] values);
  public native boolean ReadRegister(String firstRegister, long[] values);
  public native boolean ReadGeneralPurposeRegisters(long[] values);

  //running, images and breakpoints
  public native boolean RunTargetFromAddress(long address);
  public native boolean DownloadImage(String fileName, int space, int jtagSpeed);
  public native long LoadImageStartsAt(String fileName);
  public native boolean SetSoftwareBreakpoint(int number, int space, long address);
  public native boolean ClearSoftwareBreakpoint(int number);
  /**
   * The int[] and boolean[] arrays let native code hand back values in addition to the boolean
   * result.
   */
  public native boolean BreakpointMatchesThisAddress(long address, int[] breakpointNumber, boolean[] softwareBreakpoint);
  /**
   * The long[] array is caller-owned storage that native code can write into.
   */
  public native boolean SingleStep(int count, long[] pcAndCause);
}
