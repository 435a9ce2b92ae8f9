#!/usr/bin/env bash
# Installs what the build needs beside Maven: Debian's aapt and the framework resources it links to.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update
    apt-get install -y aapt android-framework-res
fi
