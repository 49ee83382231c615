#!/bin/bash
# Stand-in for a screen: Debian's Xvfb, a virtual X display with no monitor behind it.
# Starts it on a free display number and writes that number to the file named as $1.
exec Xvfb -displayfd 3 -screen 0 1024x768x24 -nolisten tcp 3>"$1"
