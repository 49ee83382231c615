#!/bin/bash
# Stand-in for a sound card: Debian's PulseAudio with only its null sink, which plays into
# nothing. ALSA's default device reaches it through libasound2-plugins, so Java Sound lists
# 'default [default]'. What was played can be recorded from its monitor: parecord -d null.monitor
exec pulseaudio --daemonize=no --exit-idle-time=-1 -n \
    --load=module-null-sink --load=module-native-protocol-unix
