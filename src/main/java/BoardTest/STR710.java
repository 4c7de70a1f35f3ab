package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runners.MethodSorters;

/**
 * These tests share one JTAG connection and target through the static MacraigorApiJni. Every test
 * after ConnectToTarget first asserts "Stopped" and depends on the target already being connected
 * and halted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class STR710 {

  static MacraigorApi MacraigorApiJni;

  static final long  RAM_START=0x62000000;
  static final int   RAM_SIZE=0x1000;
  static final String MACRAIGOR_JTAG_DEVICE="UsbWiggler";
  static final String USB_PORT="USB0";
  static final int JTAG_SPEED=4;

  static final long FLASHBASE=0x60000000;

  /**
   * Lets the class run from the command line without an IDE runner.
   */
  public static void main(String[] args) {
    JUnitCore.main(STR710.class.getName());
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    System.out.print("STMicro STR710 Board Test\n");
    // One API instance is used by all tests. tearDownAfterClass releases the target after the last
    // test.
    MacraigorApiJni=new MacraigorApi();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    MacraigorApiJni.TerminateTarget();
  }

  @Test
  public void ScanChainAnalysis() {
    final int EXPECTED_JTAG_ID=0x3F0F0F0F;
    final int EXPECTED_CHIP_COUNT=1;
    final int EXPECTED_IR_LENGTH=4;

    boolean result;
    int id;

    //build up connection
    result=MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE, USB_PORT, "");
    Assert.assertTrue("Set Connection",result);

    //check scan chain
    result=MacraigorApiJni.AnalyzeJtagScanChain(JTAG_SPEED);
    Assert.assertTrue("Analyze scan chain "+MacraigorApiJni.ErrorText(),result);
    Assert.assertThat("Number of chips found on scan chain", MacraigorApiJni.JtagScanChainDeviceCount(), is(EXPECTED_CHIP_COUNT));
    id=MacraigorApiJni.JtagScanChainJtagID(0);
    // 0x3F0F0F0F fits in a positive int, so a plain int compare works here.
    Assert.assertThat("JTAG Chip ID", id, is(EXPECTED_JTAG_ID));

    //this test is the same as the last one, this is here to demonstrate the use of the UnsignedNumber class
    Assert.assertThat("JTAG Chip ID", MacraigorApiJni.JtagScanChainJtagID(0), is(EXPECTED_JTAG_ID));
    // Comparing hex strings puts the ID in hex in the failure message.
    Assert.assertThat("JTAG Chip ID", UnsignedNumber.IntToHexString(MacraigorApiJni.JtagScanChainJtagID(0)), is(UnsignedNumber.IntToHexString(EXPECTED_JTAG_ID)));

    Assert.assertThat("IR length",MacraigorApiJni.JtagScanChainIRLength(), is(EXPECTED_IR_LENGTH));
  }

  @Test
  public void ConnectToTarget() {
    String[] CPU_LIST={"ARM7TDMI"};

    boolean result;

    result=MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE, USB_PORT, "");
    Assert.assertTrue("Set Connection "+MacraigorApiJni.ErrorText(),result);

    result=MacraigorApiJni.InitializeTarget(JTAG_SPEED, CPU_LIST);
    Assert.assertTrue("Intialize Target "+MacraigorApiJni.ErrorText(),result);

    result=MacraigorApiJni.StopTarget();

    //now check status
    MacraigorApiJni.GetStatus();
    Assert.assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());
    Assert.assertThat("Verify connection", MacraigorApiJni.StatusText(),is("Stopped"));
    Assert.assertThat("Verify connection", MacraigorApiJni.StatusText(),is(not("Running")));

  }

  @Test
  public void SetupTarget() {
    boolean result;

    //reset target with halt, get status should be in breakpoint handler, stopped
    result=MacraigorApiJni.ResetHaltTarget();
    Assert.assertTrue("ResetTarget "+MacraigorApiJni.ErrorText(),result);

    //get status should be in break point handler, stopped
    MacraigorApiJni.GetStatus();
    Assert.assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

    // 0x62001000 is RAM_START+RAM_SIZE (0x62000000+0x1000), so this buffer starts just past the
    // 0x1000-byte block that RAMTest and the memory tests write.
    result=MacraigorApiJni.SetRegisterBufferAddress(0x62001000);
    Assert.assertTrue("SetRegisterBufferAddress",result);

    //write a word, a halfword and a byte value to RAM
    int int_mm_register_value[] ={0xAABBCCDD};
    // With auto_increment false and one element, each write goes to RAM_START only. The halfword
    // and byte writes below overwrite part of this word.
    result=MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MMU-off"), false, int_mm_register_value);
    Assert.assertTrue("Write mm reg"+MacraigorApiJni.ErrorText(),result);

    short short_mm_register_value[]={0x1122};
    result=MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MMU-off"), false, short_mm_register_value);
    Assert.assertTrue("Write mm reg"+MacraigorApiJni.ErrorText(),result);

    byte byte_mm_register_value[]={(byte) 0xDE};
    result=MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MMU-off"), false, byte_mm_register_value);
    Assert.assertTrue("Write mm reg"+MacraigorApiJni.ErrorText(),result);

  }

  @Test
  public void CpuRegistersTest() {
    //arrays for the registers
    String[] gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
    long[] register_list_expected=new long[gp_register_names.length];
    long[] register_actual=new long[gp_register_names.length];

    boolean result;
    int i;

    //do register tests
    MacraigorApiJni.GetStatus();
    Assert.assertThat("CPU in CPU Register Test", MacraigorApiJni.StatusText(),is("Stopped"));

    //build the register test data array and read in all the register names
    for (i=0;i<gp_register_names.length;i++) {
      gp_register_names[i]=MacraigorApiJni.GeneralPurposeRegisterNameList(i);
      register_list_expected[i]=i;
    }

    // Register 0 gets a value other than its index, so the write is not checked only against the
    // values 0, 1, 2, and so on.
    register_list_expected[0]=0xDEADBEEFL;

    //write non zero register test data then read it back
    result=MacraigorApiJni.WriteRegister(gp_register_names[0], register_list_expected);
    Assert.assertTrue("CPU Register Test, Write Registers "+MacraigorApiJni.ErrorText(),result);
    result=MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual);
    Assert.assertTrue("CPU Register Test, Read Registers "+MacraigorApiJni.ErrorText(),result);

    //compare register values
    //the next test is an example for the junit assertArrayEquals function
    Assert.assertArrayEquals("CPU Register Test, Compare Register Values",register_list_expected, register_actual);

    //in addition to the above (very readable and short) test the next example is also the same
    //junit/hamcrest makes available the is function which allows
    //assert statements that read like English, these can be useful in some cases e.g. is(not(Register)) is
    //sometime easier to read than !is(Register) (the description is the same)
    Assert.assertThat("CPU Register Test, Compare Register Values", register_actual, is(register_list_expected));

    //however if the comparison fails this will not be too useful for
    //diagnosing the problem (same applies to other methods of array comparisons)

    //alternatively the register files can be compared in a loop, and the
    //message used for assert can give details of the failure

    for(i=0;i<MacraigorApiJni.GeneralPurposeRegisterListCount();i++) {
      // Hex strings plus the register name in the message show which register differs and by how
      // much.
      Assert.assertEquals("CPU Register Test : "+gp_register_names[i], UnsignedNumber.LongToHexString(register_list_expected[i]),UnsignedNumber.LongToHexString(register_actual[i]));
    }
  }

  @Test
  public void WriteThenReadMemory() {
    byte[] write_array=new byte[100];
    byte[] read_array=new byte[100];
    boolean result;
    int i;

    //write, then read test
    MacraigorApiJni.GetStatus();
    Assert.assertThat("WriteThenReadMemory", MacraigorApiJni.StatusText(),is("Stopped"));

    //test a small buffer of bytes, say 100 bytes
    for (i=0;i<write_array.length;i++) { //build test data array
      // Values 0 to 99 are all distinct, so a dropped or shifted byte shows up as a mismatch.
      write_array[i]=(byte) i;
    }

    // auto_increment true puts element i at RAM_START+i instead of writing every byte to one
    // address.
    result=MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MMU-off"), /*auto_increment*/ true, write_array);
    Assert.assertTrue("Write Memory "+MacraigorApiJni.ErrorText(),result);
    result=MacraigorApiJni.ReadMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MMU-off"), read_array);
    Assert.assertTrue("Read Memory "+MacraigorApiJni.ErrorText(),result);

    //the next test is an example for the junit assertArrayEquals function
    //however if the comparison fails this will not be too useful for
    //diagnosing the problem (same applies to other methods of array comparisons)

    Assert.assertArrayEquals("RAM Test",write_array, read_array);

    //in addition to the above (very readable and short) test the next example is also the same
    //junit/hamcrest makes available the is function which allows
    //assert statements that read like English, these can be useful in some cases e.g. is(not(nocpu)) is
    //sometime easier to read than !is(cpu) (the description is the same)

    Assert.assertThat("RAM Test",read_array, is(write_array));

    for (i=0;i<read_array.length;i++) { //test data array
      // ZeroFill is a global UnsignedNumber setting, so it is switched off again after each
      // compare. This keeps other hex strings unpadded.
      UnsignedNumber.ZeroFill(true); //zero fill the hex strings of unsigned numbers
      Assert.assertThat("RAM Test at "+UnsignedNumber.LongToHexString(RAM_START+i), UnsignedNumber.ByteToHexString(read_array[i]),is(UnsignedNumber.ByteToHexString(write_array[i])));
      UnsignedNumber.ZeroFill(false); //turn zero fill off again
    }

  }

  @Test
  public void RAMTest() {
    boolean result;
    MacraigorApiJni.GetStatus();
    Assert.assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());
    // The RAM check covers RAM_SIZE bytes from RAM_START, ending just before the register buffer
    // address.
    result=MacraigorApiJni.RAMTest(RAM_START,MacraigorApiJni.DecodeAddressSpace("MMU-off"), JTAG_SPEED, RAM_SIZE);
    Assert.assertTrue("RAM TEST "+MacraigorApiJni.ErrorText(),result);
  }

  //this is just a quick example of running opcodes
  @Test
  public void InsertAndRunOpcodesTest() {

    //higher level target test, quick run target test
    //load R0 - R4 with values 0 to 4, followed by a branch back, in mmu off RAM, run from that address, and check register values
    final int BRANCH_BACK_OPCODE=0xEAFFFFFA;

    // Writes 0 to 4 into R0 to R4, then branches back, so the target keeps running in a loop until
    // StopTarget is called.
    final int opcodes[] =   { 0xE3A00000,     0xE3A01001,     0xE3A02002,     0xE3A03003,     0xE3A04004,     BRANCH_BACK_OPCODE};
    String[] gp_register_names = new String[MacraigorApiJni.GeneralPurposeRegisterListCount()];
    long[] gp_register_values=new long[gp_register_names.length];
    boolean result;
    int i;

    MacraigorApiJni.GetStatus();
    Assert.assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());

    for (i=0;i<gp_register_names.length;i++) { //read the register names and fill the register values
      gp_register_names[i]=MacraigorApiJni.GeneralPurposeRegisterNameList(i);
      // Every register starts at 0xDEADBEEF, so a register the opcodes did not load fails the
      // compare instead of matching a leftover value.
      gp_register_values[i]=0xDEADBEEFL;
    }

    //start with the first in list and write the whole register list
    result=MacraigorApiJni.WriteRegister(gp_register_names[0], gp_register_values);
    Assert.assertTrue("InsertAndRunOpcodesTest,Write Registers "+MacraigorApiJni.ErrorText(),result);

    // auto_increment true puts the six opcodes at consecutive word addresses from RAM_START.
    result=MacraigorApiJni.WriteMemory(RAM_START, MacraigorApiJni.DecodeAddressSpace("MMU-off"), /*auto_increment*/ true, opcodes);
    Assert.assertTrue("InsertAndRunOpcodesTest,Write Memory "+MacraigorApiJni.ErrorText(),result);

    result=MacraigorApiJni.RunTargetFromAddress(RAM_START);
    Assert.assertTrue("InsertAndRunOpcodesTest,Run "+MacraigorApiJni.ErrorText(),result);
    MacraigorApiJni.GetStatus();
    // Running is expected here because the last opcode branches back instead of stopping.
    Assert.assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(),is("Running"));

    Assert.assertTrue("StopTarget",MacraigorApiJni.StopTarget());

    //get status should be in break point handler, stopped
    MacraigorApiJni.GetStatus();
    Assert.assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(),is(not("Running")));

    //check the registers
    result=MacraigorApiJni.ReadRegister(gp_register_names[0], gp_register_values); //read entire reg list as it makes no sense to only read a sub list
    Assert.assertTrue("InsertAndRunOpcodesTest,ReadRegister "+MacraigorApiJni.ErrorText(),result);
    for (i=0;i<5;i++) {
      Assert.assertThat("RegisterMismatch"+gp_register_names[i], gp_register_values[i],is((long) i));
    }
    
  }

  /**
   * 10 s limit, so a program that never reaches the breakpoint fails the test instead of hanging.
   */
  @Test(timeout=(10*1000))
  public void RunProgram() {
    final int space=MacraigorApiJni.DecodeAddressSpace("MMU-off");

    long[] CurrentAddress=new long[1];
    long[] TestRegister=new long[1];
    int[] BreakPointNumber=new int[1];
    boolean[] SWBreakPoint=new boolean[1];

    final String LOAD_IMAGE_FILENAME="test.elf";
    // Both addresses lie inside the RAM window at RAM_START.
    final long BREAK_AT_MAIN_ADDRESS=0x62000080;
    final long VARIABLE_ADDRESS=0x62000214;

    boolean result;

    MacraigorApiJni.GetStatus();
    Assert.assertThat("Start of Run Program, Get Status", MacraigorApiJni.StatusText(),is("Stopped"));

    result=MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME, space, JTAG_SPEED);
    Assert.assertTrue("Download "+MacraigorApiJni.ErrorText(),result);

    long StartAddress=MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
    // A start address of -1 is treated as the image having no entry point.
    Assert.assertThat("Start Address for Run Program", StartAddress, is(not(-1L)));

    result=MacraigorApiJni.SetSoftwareBreakpoint(0, space, BREAK_AT_MAIN_ADDRESS);
    Assert.assertTrue("Setting Breakpoint "+MacraigorApiJni.ErrorText(),result);

    result=MacraigorApiJni.RunTargetFromAddress(StartAddress);
    Assert.assertTrue("Run from start address "+MacraigorApiJni.ErrorText(),result);

    //poll to see if stopped (breakpoint handler, or timeout (from junit))
    MacraigorApiJni.GetStatus();
    // This bounds the polling at 1000 status reads. The 10 s test timeout also stops it if the
    // status calls are slow.
    for(int i=0;i<1000;i++) {
      if ("Stopped".equals(MacraigorApiJni.StatusText())) break;
    	MacraigorApiJni.GetStatus();
    }
        
    Assert.assertThat("Program RUN test never stopped ...", MacraigorApiJni.StatusText(),is("Stopped"));

    //get registers
    result=MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), CurrentAddress);
    System.out.print("\nProcessor stopped at Main : 0x"+UnsignedNumber.LongToHexString(CurrentAddress[0])+"\n");
    //was it a break point, if so what was breakpoint number
    Assert.assertTrue("Program RUN missed software breakpoint at "+UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS), MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], BreakPointNumber, SWBreakPoint));
    // The stop must be software breakpoint 0, the one set at BREAK_AT_MAIN_ADDRESS above.
    Assert.assertTrue("Program RUN Did not hit proper breakpoint",SWBreakPoint[0] && BreakPointNumber[0] ==0);

    //read register R1
    result=MacraigorApiJni.ReadRegister("R1", TestRegister);
    Assert.assertThat("Program RUN register test", TestRegister[0],is(0L));

    int memory_value[]=new int[1];
    result=MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS,space, memory_value);
    Assert.assertTrue("Read Memory "+MacraigorApiJni.ErrorText(),result);
    Assert.assertThat("variable test", memory_value[0], is(0));

    // Breakpoint 0 is cleared before stepping, so the step starts from main instead of hitting it
    // again.
    MacraigorApiJni.ClearSoftwareBreakpoint(0);

    //SinglesStep 1
    long pc_cause_registers[]=new long[2];
    result=MacraigorApiJni.SingleStep(1, pc_cause_registers);
    Assert.assertTrue("Single Step "+MacraigorApiJni.ErrorText(),result);
    // One ARM-state instruction is 4 bytes, so a single step from the breakpoint must leave the PC
    // at CurrentAddress+4.
    Assert.assertThat("Single Step stepped more than one opcode", pc_cause_registers[0], is(CurrentAddress[0]+4));
  }

  @Test
  public void ReadFlashID() {
    final short manufacturer_code_cmd[]={0x90};

    final short manufacturer_code_expected[]={0x0020};
    final short device_code_expected[]={(short) 0x88BB};

    short actual_value[]=new short[1];

    final int space=MacraigorApiJni.DecodeAddressSpace("MMU-off");

    MacraigorApiJni.GetStatus();
    Assert.assertEquals("Target Should be halted :", "Stopped", MacraigorApiJni.StatusText());

    //read device information
    MacraigorApiJni.WriteMemory(FLASHBASE, space, /*auto_increment*/ false, manufacturer_code_cmd);
    MacraigorApiJni.ReadMemory(FLASHBASE, space, actual_value);
    Assert.assertEquals("Flash manufacturer ID ", UnsignedNumber.ShortToHexString(manufacturer_code_expected[0]),UnsignedNumber.ShortToHexString(actual_value[0]));
    // The device code is read from the halfword right after the manufacturer code.
    MacraigorApiJni.ReadMemory(FLASHBASE+2, space, actual_value);
    Assert.assertEquals("Flash device ID ", UnsignedNumber.ShortToHexString(device_code_expected[0]),UnsignedNumber.ShortToHexString(actual_value[0]));
  }

  /**
   * 100 s limit covers the eight sector erases, the programming, and the final erase together.
   */
  @Test(timeout=(100*1000))
  public void EraseProgramEraseFlash() {
    //eraseflash, program flash, erase flash, checking status and values after each step
    final short reset_cmd[]={0xff}; //reset flash device
    final short program_cmd[]={0x40}; //program a word
    final short unprotect_cmd_1[]={0x60}; //unprotect command, only needs writing to base
    final short unprotect_cmd_2[]={0xd0};
    final short erase_cmd_1[]={0x20}; //erase 1st command
    final short erase_cmd_2[]={0xd0}; //erase confirm

    final short read_status_cmd[]={0x70};

    final int space=MacraigorApiJni.DecodeAddressSpace("MMU-off");
    // 0x60000500 lies between the first two erase offsets (FLASHBASE+0x0 and FLASHBASE+0x1000), so
    // it is covered by the loop's first pass.
    final long TestAddress=FLASHBASE+0x500;
    final short TestData[]={(short) 0xA55A};
    short actual_testdata[]=new short[1];
    short actual_status[]=new short[1];
    byte actual_data[]=new byte[1];
    short i,j;

    MacraigorApiJni.GetStatus();
    Assert.assertEquals("Target Should be halted :", "Stopped", MacraigorApiJni.StatusText());

    /* part A erase flash block test loop */

    for (i=0;i<8;i++) { //erase the first 8 sectors
      //unprotect a block
      MacraigorApiJni.WriteMemory(FLASHBASE, space, false, unprotect_cmd_1);
      MacraigorApiJni.WriteMemory(FLASHBASE+(i*0x1000), space, false, unprotect_cmd_2);

      //erase a block
      MacraigorApiJni.WriteMemory(FLASHBASE, space, false, erase_cmd_1);
      MacraigorApiJni.WriteMemory(FLASHBASE+(i*0x1000), space,false, erase_cmd_2);

      //poll status for completion
      MacraigorApiJni.WriteMemory(FLASHBASE, space, false, read_status_cmd);
      j=0;
      while (j<1000) {
        MacraigorApiJni.ReadMemory(FLASHBASE, space,actual_status);
        // Setting j to 2000 leaves the loop without reaching the j==1000 check, so fail fires only
        // after 1000 reads in a row without bit 0x80 set in the status word.
        if ((actual_status[0] & 0x80)==0x80) j=2000;
        else j++;
        if (j==1000) Assert.fail("Sector erase loop 1 time out");
      }
    }

    //check the erase
    MacraigorApiJni.WriteMemory(FLASHBASE, space,false, reset_cmd); //reset flash device
    MacraigorApiJni.ReadMemory(TestAddress, space, actual_data);
    Assert.assertEquals("Flash location 0x"+UnsignedNumber.LongToHexString(TestAddress)+" NOT erased",
        UnsignedNumber.ByteToHexString((byte) 0xff), UnsignedNumber.ByteToHexString(actual_data[0]));

    /* Part B program flash word Test */

    //unprotect a block
    MacraigorApiJni.WriteMemory(FLASHBASE, space, false, unprotect_cmd_1);
    // The unprotect confirm goes to TestAddress, so it applies to the block holding the test word.
    MacraigorApiJni.WriteMemory(TestAddress, space, false, unprotect_cmd_2);
    //program word
    MacraigorApiJni.WriteMemory(FLASHBASE, space, false, program_cmd);
    MacraigorApiJni.WriteMemory(TestAddress, space, false, TestData);

    //poll to see if programmed
    j=0;
    while (j<1000) {
      MacraigorApiJni.ReadMemory(FLASHBASE, space, actual_status);
      if ((actual_status[0] & 0x80)==0x80) j=2000;
      else j++;
      if (j==1000) Assert.fail("Programming byte time out");
    }

    //now check programmed values
    MacraigorApiJni.WriteMemory(FLASHBASE, space,false, reset_cmd); //reset flash device
    MacraigorApiJni.ReadMemory(TestAddress, space, actual_testdata);

    Assert.assertEquals("Flash location 0x"+UnsignedNumber.LongToHexString(TestAddress)+" NOT programmed",
        UnsignedNumber.ShortToHexString(TestData[0]), UnsignedNumber.ShortToHexString(actual_testdata[0]));

    /* Part C erase the programmed block again, check that programming does not lock block */

    //unprotect the block
    MacraigorApiJni.WriteMemory(FLASHBASE, space, false, unprotect_cmd_1);
    MacraigorApiJni.WriteMemory(TestAddress, space, false, unprotect_cmd_2);

    //erase the block
    MacraigorApiJni.WriteMemory(FLASHBASE, space, false, erase_cmd_1);
    MacraigorApiJni.WriteMemory(TestAddress, space, false, erase_cmd_2);

    //poll status for completion
    MacraigorApiJni.WriteMemory(FLASHBASE, space, false, read_status_cmd); //read status
    j=0;
    while (j<1000) {
      MacraigorApiJni.ReadMemory(FLASHBASE, space, actual_status);
      if ((actual_status[0] & 0x80)==0x80) j=2000;
      else j++;

      if (j==1000) Assert.fail("Sector erase loop after program test time out");
    }

    //re check the byte erase
    MacraigorApiJni.WriteMemory(FLASHBASE, space, false, reset_cmd); //reset flash device
    MacraigorApiJni.ReadMemory(TestAddress, space, actual_data);
    // An erased location reads 0xff, so the low byte of the word is compared against that.
    Assert.assertEquals("Flash location 0x"+UnsignedNumber.LongToHexString(TestAddress)+" NOT erased",
        UnsignedNumber.ByteToHexString((byte) 0xff), UnsignedNumber.ByteToHexString(actual_data[0]));
  }
}
