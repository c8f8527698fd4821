@echo off
setlocal
rem Set by the installer
set "INSTALL_DIR=INSTALL_PATH"
