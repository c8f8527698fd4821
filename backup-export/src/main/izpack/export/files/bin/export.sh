#!/bin/sh
# Set by the installer
INSTALL_DIR="INSTALL_PATH"
