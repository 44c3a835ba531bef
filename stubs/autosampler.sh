#!/bin/sh
# Stand-in for the Elrenia autosampler (not the device): a pseudo-terminal at /dev/ttyELRENIA0
# that waits for the program's carriage return, then receives one firmware file by XModem-CRC
# with lrzsz's rx into FOLDER as NAME. Needs Debian's socat and lrzsz, and root for /dev.
# Usage: stubs/autosampler.sh FOLDER [NAME]
dir=$(cd "${1:?usage: $0 FOLDER [NAME]}" && pwd) || exit 1
exec socat PTY,link=/dev/ttyELRENIA0,raw,echo=0 \
  SYSTEM:"cd '$dir' && dd bs=1 count=1 status=none >/dev/null && exec rx -c '${2:-firmware.bin}'"
