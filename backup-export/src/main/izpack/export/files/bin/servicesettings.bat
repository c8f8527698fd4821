@echo off
rem Set by the installer
set "INSTALL_DIR=INSTALL_PATH"
