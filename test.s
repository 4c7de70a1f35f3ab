@ Image that RunProgram downloads: the startup code clears variable and branches to main.
@ Build: arm-none-eabi-as -o /tmp/test.o test.s && arm-none-eabi-ld -N -Ttext=0x62000000 -o test.elf /tmp/test.o
  .text
  .global _start
_start:
  mov r1, #0
  ldr r0, =variable
  str r1, [r0]
  b main
  .ltorg

  .org 0x80
main:
  add r2, r2, #1
  b main

  .org 0x214
variable:
  .word 0xFFFFFFFF
