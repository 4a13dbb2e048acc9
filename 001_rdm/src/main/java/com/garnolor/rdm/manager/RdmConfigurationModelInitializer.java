/*
 * Loads configuration beans from the RDM file system. Each entry method takes a bean and an item
 * name, looks the item up under the shared context and fills the bean through RdmUtil.setupBean.
 * required rejects a null bean or name. The optional variants skip loading when either is null and
 * return the bean itself, null or a supplier's value instead. Any failure while loading is
 * reported and then rethrown as IllegalStateException, so configuration stops at the first bad
 * item.
 */
package com.garnolor.rdm.manager;

import com.garnolor.dqc.commons.beanwriter.IPropertySelector;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.config.provider.IRdmFileSystem;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Helper class that makes setup of beans more concise.
 *
 */
class RdmConfigurationModelInitializer {
	private static final String ERR_MISSING_FILE = "Configuration file is missing.";

	private final IRdmFileSystem fs;
	private final RdmFsContext context;
	private final ISimpleServerMessageReporter reporter;

	RdmConfigurationModelInitializer(IRdmFileSystem fs, RdmFsContext context, ISimpleServerMessageReporter reporter) {
		this.fs = fs;
		this.context = context;
		this.reporter = reporter;
	}

	<T> T required(T bean, String name) {
		// A null bean or name fails here with NullPointerException before any file lookup, unlike
		// the optional variants, which fall back instead.
		Objects.requireNonNull(bean);
		Objects.requireNonNull(name);

		setupBean(bean, name, null);
		return bean;
	}

	<T> T optionalOrEmpty(T bean, String name, IPropertySelector propertySelector) {
		return optionalInternal(bean, name, () -> bean, propertySelector);
	}

	<T> T optionalOrEmpty(T bean, String name) {
		return optionalOrEmpty(bean, name, null);
	}

	<T> T optionalOrNull(T bean, String name) {
		return optionalInternal(bean, name, () -> null, null);
	}

	<T> T optionalOrCustom(T bean, String name, Supplier<T> onElse) {
		return optionalInternal(bean, name, onElse, null);
	}

	private <T> T optionalInternal(T bean, String name, Supplier<T> onElse, IPropertySelector propertySelector) {
		if (bean != null && name != null) {
			setupBean(bean, name, propertySelector);
			return bean;
		}

		// Reached when bean or name is null; for optionalOrEmpty the supplier returns the same
		// bean, so a null bean still yields null.
		return onElse.get();
	}

	private void setupBean(Object bean, String itemName, IPropertySelector propertySelector) {
		final IFile<RdmFsContext> configFile = fs.getItem(itemName, context);
		try {
			// A missing file becomes an exception here so that it takes the same report-and-fail
			// path as a failure inside setupBean.
			Objects.requireNonNull(configFile, ERR_MISSING_FILE);

			RdmUtil.setupBean(bean, configFile, context, propertySelector);
		} catch (Exception e) {
			reporter.error("Error setting up bean for item '" + itemName + "'", e);
			// The caught exception goes only to the reporter; the thrown exception does not carry
			// it as its cause.
			throw new IllegalStateException("Configuration cannot be started due to previous errors");
		}
	}
}
