/*
 * Uninstaller hook that, on Windows, stops and then removes the BelroRel-Kofax service when
 * uninstaller.jar is about to be deleted. isFileListener returns true so the per-file callbacks
 * are delivered. Every other callback does nothing.
 */
package com.belrorel.installer.kofax;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;

import java.io.File;
import java.util.List;

public class Uninstall implements UninstallerListener {

	@Override
	public void afterDelete(File file) {
		// Nothing to do
	}

	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(List<File> files) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(File file) {
		// Keying on uninstaller.jar ties the service commands to a single file, so they run at
		// most once per uninstall.
		if (file.getName().equals("uninstaller.jar") && FileUtil.isWindows()) {
			System.out.println("Stopping service");
			try {
				// The service is stopped before it is deleted, with a 60-second limit. Errors are
				// swallowed so that an absent or already stopped service does not block file
				// removal.
				Exec.exec("sc stop BelroRel-Kofax", null, null, 60);
			} catch (Throwable t) {
			}

			System.out.println("Deleting service");
			try {
				Exec.exec("sc delete BelroRel-Kofax", null, null, 60);
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void initialise() {
		// Nothing to do
	}

	@Override
	public boolean isFileListener() {
		return true;
	}

}
