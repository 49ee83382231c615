#!/bin/bash
# Starts whichever stand-in of stubs/ is not already running (a display, a sound output and
# the Voice Shield), runs the command it is given, then ends what it started.
# VOICE_SHIELD_PORT (default /dev/ttyUSB0) and VOICE_SHIELD_RECORD (default
# /tmp/voice-shield.bin) name the shield's port and the file that records what it is sent.
here=$(cd "$(dirname "$0")" && pwd)
export VOICE_SHIELD_PORT=${VOICE_SHIELD_PORT:-/dev/ttyUSB0}
export VOICE_SHIELD_RECORD=${VOICE_SHIELD_RECORD:-/tmp/voice-shield.bin}
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait' EXIT

# Waits up to ten seconds for the test in $@ to pass.
wait_for() {
    for _ in $(seq 100); do "$@" >/dev/null 2>&1 && return 0; sleep 0.1; done
    echo "stand-in did not start: $*" >&2; exit 1
}

if [ -z "$DISPLAY" ]; then
    number=$(mktemp)
    "$here/display.sh" "$number" 2>/dev/null & pids+=($!)
    wait_for test -s "$number"
    export DISPLAY=:$(cat "$number"); rm -f "$number"
fi
if ! pactl info >/dev/null 2>&1; then
    "$here/sound.sh" 2>/dev/null & pids+=($!)
    wait_for pactl info
fi
if [ ! -e "$VOICE_SHIELD_PORT" ]; then
    "$here/voice-shield.sh" "$VOICE_SHIELD_PORT" "$VOICE_SHIELD_RECORD" & pids+=($!)
    wait_for test -e "$VOICE_SHIELD_PORT"
fi
"$@"
