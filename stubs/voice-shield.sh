#!/bin/bash
# Stand-in for the Voice Shield (an Arduino on a serial port): a pseudo-terminal made by
# Debian's socat, linked at the port name $1 (one that jssc lists, such as /dev/ttyUSB0).
# Every byte the program writes to that port is appended to the file named as $2.
exec socat -u pty,link="$1",raw,echo=0 OPEN:"$2",creat,append
