/*
 * Builds suppliers of file paths for debug dumps of communication. The directory comes from the
 * system property rdm.communication.debug.directory. It is used only when it names an existing
 * directory; otherwise the supplier always yields an empty Optional.
 */
package com.garnolor.rdm.commons.communication;

import java.io.File;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class RdmDebugFileProvider {

	public static Supplier<Optional<File>> createDebugCommunicationFileSupplier(final String suffix) {
		// The property and the directory are checked once, when the supplier is created, not on
		// each get.
		final File debugOutputDirectory = getDebugOutputDirectory();
		if (debugOutputDirectory == null) {
			return () -> Optional.empty();
		} else {
			return new Supplier<Optional<File>>() {

				// Each supplier has its own counter; AtomicInteger gives concurrent get calls
				// distinct numbers.
				private AtomicInteger i = new AtomicInteger();

				@Override
				public Optional<File> get() {
					final long date = new Date().getTime();
					// The name is the current millis, an underscore, the counter and the suffix,
					// so the third call with suffix log gives <millis>_3.log even when calls share
					// a millisecond.
					return Optional.of(new File(debugOutputDirectory, date + "_" + i.incrementAndGet() + "." + suffix));
				}

			};
		}
	}

	private static File getDebugOutputDirectory() {
		final String debugOutputDirectoryPath = System.getProperty("rdm.communication.debug.directory");
		final File debugOutputDirectory = (debugOutputDirectoryPath == null) ? null : new File(debugOutputDirectoryPath);
		return (debugOutputDirectory != null && debugOutputDirectory.exists() && debugOutputDirectory.isDirectory()) ? debugOutputDirectory : null;
	}

}
