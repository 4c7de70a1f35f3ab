/*
 * Stand-in for Macraigor's API library, with the USB Wiggler probe and the STR710 (ARM7TDMI)
 * board behind it simulated in memory. On a real bench the real library takes its place.
 * It implements the native methods of MacraigorApiPkg.MacraigorApi that STR710 calls.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_MacraigorApiPkg_MacraigorApi_##name

#define DEVICES 1 /* devices on the bench's scan chain */
#define JTAG_ID 0x3F0F0F0F
#define IR_LENGTH 4
#define MMU_OFF 0 /* the one address space */
#define RAM_BASE 0x62000000u
#define FLASH_BASE 0x60000000u
#define BLOCK 0x1000u
#define STEPS 1000 /* instructions a running core executes at each GetStatus */
#define CAUSE_STEP 2 /* stopped by a step */

static uint8_t ram[0x10000], flash[0x10000];
static uint32_t r[16], breakpoints[8];
static unsigned breakpoint_set, unlocked; /* one bit a breakpoint, a flash block */
static int connected, initialized, running, devices;
static enum { ARRAY, ID, STATUS } flash_mode;
static uint16_t flash_command, flash_status = 0x80;
static const char *status = "Unknown";
static char error[256];
static const char *names[16] = {"R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10",
                                "R11", "R12", "SP", "LR", "PC"};

static int fail(const char *format, ...) {
  va_list args;
  va_start(args, format);
  vsnprintf(error, sizeof error, format, args);
  va_end(args);
  return 0;
}

static int target(void) {
  if (!connected) return fail("No connection");
  return initialized || fail("Target not initialized");
}

static int halted(void) {
  return target() && (!running || fail("Target is running"));
}

static int space_ok(jint space) {
  return space == MMU_OFF || fail("Unknown address space %d", space);
}

/* n bytes of RAM or flash at address a, or NULL */
static uint8_t *memory(uint64_t a, uint64_t n) {
  if (a >= RAM_BASE && a + n <= RAM_BASE + sizeof ram) return ram + (a - RAM_BASE);
  if (a >= FLASH_BASE && a + n <= FLASH_BASE + sizeof flash) return flash + (a - FLASH_BASE);
  return NULL;
}

static int in_flash(const uint8_t *p) {
  return p >= flash && p < flash + sizeof flash;
}

/* One command a write on the flash's 16-bit bus */
static void flash_write(uint32_t a, uint16_t value) {
  uint32_t block = (a - FLASH_BASE) / BLOCK, locked = !(unlocked >> block & 1);
  uint8_t *p = flash + (a - FLASH_BASE);
  uint16_t command = flash_command;
  flash_command = 0;
  if (command == 0x60 && value == 0xD0) {
    unlocked |= 1u << block;
  } else if (command == 0x40 || (command == 0x20 && value == 0xD0)) {
    flash_status = locked ? 0x82 : 0x80; /* ready, with the block-locked error bit */
    flash_mode = STATUS;
    if (locked) return;
    if (command == 0x40) p[0] &= value, p[1] &= value >> 8;
    else memset(flash + block * BLOCK, 0xFF, BLOCK);
  } else if (value == 0xFF) {
    flash_mode = ARRAY;
  } else if (value == 0x90) {
    flash_mode = ID;
  } else if (value == 0x70) {
    flash_mode = STATUS;
  } else if (value == 0x60 || value == 0x20 || value == 0x40) {
    flash_command = value;
  }
}

static int write_memory(uint32_t a, int size, uint32_t value) {
  uint8_t *p = memory(a, size);
  if (!p) return fail("No memory at 0x%08X", a);
  if (in_flash(p)) flash_write(a, value);
  else for (int i = 0; i < size; i++) p[i] = value >> 8 * i;
  return 1;
}

static int read_memory(uint32_t a, int size, uint32_t *value) {
  uint8_t *p = memory(a, size);
  if (!p) return fail("No memory at 0x%08X", a);
  *value = 0;
  for (int i = 0; i < size; i++) {
    uint32_t b = a + i, byte = p[i];
    if (in_flash(p) && flash_mode != ARRAY)
      byte = (flash_mode == ID ? (b & 2 ? 0x88BB : 0x0020) : flash_status) >> 8 * (b & 1) & 0xFF;
    *value |= byte << 8 * i;
  }
  return 1;
}

/* Executes one instruction; the core stays where it is on one it does not know */
static int step(void) {
  uint32_t op, pc = r[15], value;
  if (!read_memory(pc, 4, &op)) return 0;
  if (op >> 28 != 0xE) return fail("Unknown instruction 0x%08X at 0x%08X", op, pc);
  uint32_t n = op >> 16 & 15, d = op >> 12 & 15, base = n == 15 ? pc + 8 : r[n];
  if ((op & 0x0E000000) == 0x0A000000) { /* B, BL */
    if (op & 0x01000000) r[14] = pc + 4;
    r[15] = pc + 8 + ((int32_t) (op << 8) >> 6);
    return 1;
  }
  if ((op & 0x0E000000) == 0x02000000) { /* data processing, immediate operand */
    uint32_t rotate = (op >> 8 & 15) * 2, imm = op & 0xFF;
    imm = rotate ? imm >> rotate | imm << (32 - rotate) : imm;
    switch (op >> 21 & 15) {
      case 0: value = base & imm; break;
      case 1: value = base ^ imm; break;
      case 2: value = base - imm; break;
      case 3: value = imm - base; break;
      case 4: value = base + imm; break;
      case 12: value = base | imm; break;
      case 13: value = imm; break;
      case 14: value = base & ~imm; break;
      case 15: value = ~imm; break;
      default: return fail("Unknown instruction 0x%08X at 0x%08X", op, pc);
    }
  } else if ((op & 0x0F600000) == 0x05000000) { /* LDR, STR of a word, immediate offset */
    uint32_t a = op & 0x00800000 ? base + (op & 0xFFF) : base - (op & 0xFFF);
    if (!(op & 0x00100000)) {
      if (!write_memory(a, 4, r[d])) return 0;
      r[15] = pc + 4;
      return 1;
    }
    if (!read_memory(a, 4, &value)) return 0;
  } else {
    return fail("Unknown instruction 0x%08X at 0x%08X", op, pc);
  }
  r[15] = pc + 4;
  r[d] = value;
  return 1;
}

static int breakpoint(uint32_t a) {
  for (int n = 0; n < 8; n++)
    if (breakpoint_set >> n & 1 && breakpoints[n] == a) return n;
  return -1;
}

static int breakpoint_number(jint n) {
  return (n >= 0 && n < 8) || fail("No breakpoint %d", n);
}

FN(jboolean, SetConnection)(JNIEnv *env, jobject self, jstring device, jstring port, jstring options) {
  const char *d = (*env)->GetStringUTFChars(env, device, NULL);
  const char *p = (*env)->GetStringUTFChars(env, port, NULL);
  int ok = strcmp(d, "UsbWiggler") ? fail("Probe %s not found", d)
         : strcmp(p, "USB0") ? fail("No probe on port %s", p) : (connected = 1);
  (*env)->ReleaseStringUTFChars(env, device, d);
  (*env)->ReleaseStringUTFChars(env, port, p);
  return ok;
}

FN(jboolean, AnalyzeJtagScanChain)(JNIEnv *env, jobject self, jint speed) {
  if (!connected) return fail("No connection");
  devices = DEVICES;
  return 1;
}

FN(jint, JtagScanChainDeviceCount)(JNIEnv *env, jobject self) {
  return devices;
}

FN(jint, JtagScanChainJtagID)(JNIEnv *env, jobject self, jint device) {
  return device >= 0 && device < devices ? JTAG_ID : 0;
}

FN(jint, JtagScanChainIRLength)(JNIEnv *env, jobject self) {
  return devices * IR_LENGTH;
}

FN(jboolean, InitializeTarget)(JNIEnv *env, jobject self, jint speed, jobjectArray cpus) {
  if (!connected) return fail("No connection");
  jsize count = (*env)->GetArrayLength(env, cpus);
  if (count != DEVICES) return fail("%d CPU names for %d devices on the scan chain", count, DEVICES);
  jstring cpu = (*env)->GetObjectArrayElement(env, cpus, 0);
  const char *name = (*env)->GetStringUTFChars(env, cpu, NULL);
  int ok = !strcmp(name, "ARM7TDMI") || fail("Unknown CPU %s", name);
  (*env)->ReleaseStringUTFChars(env, cpu, name);
  if (ok) initialized = running = 1;
  return ok;
}

FN(jboolean, StopTarget)(JNIEnv *env, jobject self) {
  if (!target()) return 0;
  running = 0;
  return 1;
}

FN(jboolean, ResetHaltTarget)(JNIEnv *env, jobject self) {
  if (!target()) return 0;
  memset(r, 0, sizeof r);
  running = 0;
  return 1;
}

FN(jboolean, TerminateTarget)(JNIEnv *env, jobject self) {
  int ok = target();
  connected = initialized = 0;
  status = "Unknown";
  return ok;
}

FN(jboolean, GetStatus)(JNIEnv *env, jobject self) {
  status = "Unknown";
  if (!target()) return 0;
  for (int i = 0; running && i < STEPS; i++) {
    if (breakpoint(r[15]) >= 0) running = 0;
    else if (!step()) break;
  }
  status = running ? "Running" : "Stopped";
  return 1;
}

FN(jstring, StatusText)(JNIEnv *env, jobject self) {
  return (*env)->NewStringUTF(env, status);
}

FN(jstring, ErrorText)(JNIEnv *env, jobject self) {
  return (*env)->NewStringUTF(env, error);
}

FN(jint, DecodeAddressSpace)(JNIEnv *env, jobject self, jstring name) {
  const char *s = (*env)->GetStringUTFChars(env, name, NULL);
  int space = MMU_OFF;
  if (strcmp(s, "MMU-off")) space = fail("Unknown address space %s", s) - 1;
  (*env)->ReleaseStringUTFChars(env, name, s);
  return space;
}

FN(jboolean, SetRegisterBufferAddress)(JNIEnv *env, jobject self, jlong address) {
  if (!target()) return 0;
  if (address < RAM_BASE || address >= RAM_BASE + (jlong) sizeof ram) return fail("0x%08llX is not in RAM", (unsigned long long) address);
  return 1;
}

/* Reads or writes the elements of a byte, short or int array */
static jboolean transfer(JNIEnv *env, jlong address, jint space, int increment, jarray values, int size, int writing) {
  if (!halted() || !space_ok(space)) return 0;
  jsize count = (*env)->GetArrayLength(env, values);
  void *p = (*env)->GetPrimitiveArrayCritical(env, values, NULL);
  int ok = 1;
  for (jsize i = 0; ok && i < count; i++) {
    uint32_t a = address + (increment ? i * size : 0), value;
    if (writing) {
      value = size == 1 ? ((uint8_t *) p)[i] : size == 2 ? ((uint16_t *) p)[i] : ((uint32_t *) p)[i];
      ok = write_memory(a, size, value);
    } else if ((ok = read_memory(a, size, &value))) {
      if (size == 1) ((uint8_t *) p)[i] = value;
      else if (size == 2) ((uint16_t *) p)[i] = value;
      else ((uint32_t *) p)[i] = value;
    }
  }
  (*env)->ReleasePrimitiveArrayCritical(env, values, p, writing ? JNI_ABORT : 0);
  return ok;
}

FN(jboolean, WriteMemory__JIZ_3B)(JNIEnv *env, jobject self, jlong address, jint space, jboolean increment, jbyteArray values) {
  return transfer(env, address, space, increment, values, 1, 1);
}

FN(jboolean, WriteMemory__JIZ_3S)(JNIEnv *env, jobject self, jlong address, jint space, jboolean increment, jshortArray values) {
  return transfer(env, address, space, increment, values, 2, 1);
}

FN(jboolean, WriteMemory__JIZ_3I)(JNIEnv *env, jobject self, jlong address, jint space, jboolean increment, jintArray values) {
  return transfer(env, address, space, increment, values, 4, 1);
}

FN(jboolean, ReadMemory__JI_3B)(JNIEnv *env, jobject self, jlong address, jint space, jbyteArray values) {
  return transfer(env, address, space, 1, values, 1, 0);
}

FN(jboolean, ReadMemory__JI_3S)(JNIEnv *env, jobject self, jlong address, jint space, jshortArray values) {
  return transfer(env, address, space, 1, values, 2, 0);
}

FN(jboolean, ReadMemory__JI_3I)(JNIEnv *env, jobject self, jlong address, jint space, jintArray values) {
  return transfer(env, address, space, 1, values, 4, 0);
}

FN(jboolean, RAMTest)(JNIEnv *env, jobject self, jlong address, jint space, jint speed, jint size) {
  static const uint8_t patterns[] = {0x55, 0xAA, 0x00, 0xFF};
  uint32_t value;
  if (!halted() || !space_ok(space)) return 0;
  for (int p = 0; p < 4; p++) {
    for (jint i = 0; i < size; i++)
      if (!write_memory(address + i, 1, patterns[p])) return 0;
    for (jint i = 0; i < size; i++)
      if (!read_memory(address + i, 1, &value) || value != patterns[p]) return fail("RAM test failed at 0x%08llX", (unsigned long long) address + i);
  }
  return 1;
}

FN(jint, GeneralPurposeRegisterListCount)(JNIEnv *env, jobject self) {
  return 16;
}

FN(jstring, GeneralPurposeRegisterNameList)(JNIEnv *env, jobject self, jint index) {
  return index >= 0 && index < 16 ? (*env)->NewStringUTF(env, names[index]) : NULL;
}

FN(jstring, GetProgramCounterName)(JNIEnv *env, jobject self) {
  return (*env)->NewStringUTF(env, names[15]);
}

/* Reads or writes values.length registers in list order from the one named */
static jboolean registers(JNIEnv *env, const char *first, jlongArray values, int writing) {
  int n = 0;
  jsize count = (*env)->GetArrayLength(env, values);
  if (!halted()) return 0;
  while (n < 16 && strcmp(names[n], first)) n++;
  if (n == 16) return fail("Unknown register %s", first);
  if (n + count > 16) return fail("%d registers from %s run past the list", count, first);
  for (jsize i = 0; i < count; i++) {
    jlong value = r[n + i];
    if (writing) (*env)->GetLongArrayRegion(env, values, i, 1, &value), r[n + i] = value;
    else (*env)->SetLongArrayRegion(env, values, i, 1, &value);
  }
  return 1;
}

static jboolean named_registers(JNIEnv *env, jstring first, jlongArray values, int writing) {
  const char *name = (*env)->GetStringUTFChars(env, first, NULL);
  jboolean ok = registers(env, name, values, writing);
  (*env)->ReleaseStringUTFChars(env, first, name);
  return ok;
}

FN(jboolean, WriteRegister)(JNIEnv *env, jobject self, jstring first, jlongArray values) {
  return named_registers(env, first, values, 1);
}

FN(jboolean, ReadRegister)(JNIEnv *env, jobject self, jstring first, jlongArray values) {
  return named_registers(env, first, values, 0);
}

FN(jboolean, ReadGeneralPurposeRegisters)(JNIEnv *env, jobject self, jlongArray values) {
  return registers(env, names[0], values, 0);
}

FN(jboolean, RunTargetFromAddress)(JNIEnv *env, jobject self, jlong address) {
  if (!halted()) return 0;
  r[15] = address;
  running = 1;
  return 1;
}

static uint32_t le(const uint8_t *p, int size) {
  uint32_t value = 0;
  while (size--) value = value << 8 | p[size];
  return value;
}

/* The 32-bit little-endian ARM ELF executable in the file, or NULL */
static uint8_t *elf(JNIEnv *env, jstring file, long *size) {
  const char *name = (*env)->GetStringUTFChars(env, file, NULL);
  FILE *f = fopen(name, "rb");
  uint8_t *image = NULL;
  if (!f) {
    fail("Cannot open %s", name);
  } else {
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    rewind(f);
    image = malloc(*size + 1);
    if (!image || *size < 52 || fread(image, 1, *size, f) != (size_t) *size || memcmp(image, "\177ELF\1\1", 6)
        || le(image + 16, 2) != 2 || le(image + 18, 2) != 40) {
      fail("%s is not a 32-bit little-endian ARM ELF executable", name);
      free(image);
      image = NULL;
    }
    fclose(f);
  }
  (*env)->ReleaseStringUTFChars(env, file, name);
  return image;
}

FN(jboolean, DownloadImage)(JNIEnv *env, jobject self, jstring file, jint space, jint speed) {
  long size;
  if (!halted() || !space_ok(space)) return 0;
  uint8_t *image = elf(env, file, &size);
  if (!image) return 0;
  int ok = 1;
  for (uint32_t i = 0; ok && i < le(image + 44, 2); i++) {
    uint64_t header = le(image + 28, 4) + (uint64_t) i * le(image + 42, 2);
    if (header + 32 > (uint64_t) size) {
      ok = fail("Program header %u is past the end of the file", i);
      continue;
    }
    const uint8_t *h = image + header;
    if (le(h, 4) != 1) continue; /* not loadable */
    uint32_t offset = le(h + 4, 4), address = le(h + 12, 4), file_size = le(h + 16, 4), memory_size = le(h + 20, 4);
    uint8_t *p = memory(address, memory_size);
    if (!p) {
      ok = fail("Segment at 0x%08X, 0x%X bytes, is outside memory", address, memory_size);
    } else if ((uint64_t) offset + file_size > (uint64_t) size || file_size > memory_size) {
      ok = fail("Segment at 0x%08X is past the end of the file", address);
    } else {
      memcpy(p, image + offset, file_size);
      memset(p + file_size, 0, memory_size - file_size);
    }
  }
  free(image);
  return ok;
}

FN(jlong, LoadImageStartsAt)(JNIEnv *env, jobject self, jstring file) {
  long size;
  uint8_t *image = elf(env, file, &size);
  if (!image) return -1;
  jlong entry = le(image + 24, 4);
  free(image);
  return entry;
}

FN(jboolean, SetSoftwareBreakpoint)(JNIEnv *env, jobject self, jint number, jint space, jlong address) {
  if (!target() || !breakpoint_number(number) || !space_ok(space)) return 0;
  breakpoints[number] = address;
  breakpoint_set |= 1u << number;
  return 1;
}

FN(jboolean, ClearSoftwareBreakpoint)(JNIEnv *env, jobject self, jint number) {
  if (!target() || !breakpoint_number(number)) return 0;
  breakpoint_set &= ~(1u << number);
  return 1;
}

FN(jboolean, BreakpointMatchesThisAddress)(JNIEnv *env, jobject self, jlong address, jintArray number, jbooleanArray software) {
  jint n = breakpoint(address);
  jboolean yes = 1;
  if (n < 0) return 0;
  (*env)->SetIntArrayRegion(env, number, 0, 1, &n);
  (*env)->SetBooleanArrayRegion(env, software, 0, 1, &yes);
  return 1;
}

FN(jboolean, SingleStep)(JNIEnv *env, jobject self, jint count, jlongArray pc_and_cause) {
  if (!halted()) return 0;
  for (jint i = 0; i < count; i++)
    if (!step()) return 0;
  jlong result[2] = {r[15], CAUSE_STEP};
  (*env)->SetLongArrayRegion(env, pc_and_cause, 0, 2, result);
  return 1;
}
