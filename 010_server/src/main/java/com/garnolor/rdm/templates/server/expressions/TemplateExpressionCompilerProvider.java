/*
 * Builds an expression compiler for an entity descriptor by exposing the entity as the single,
 * default object source. The source's record format lists the entity's regular fields followed by
 * its system fields, each as a name and a type with no value attached. Types are mapped to
 * expression types by the supplied resolver, which must accept every field type the descriptor can
 * report.
 */
package com.garnolor.rdm.templates.server.expressions;

import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.mdm.shared.data.IDataEntityDescriptor;
import com.garnolor.mdm.shared.data.IDataFieldDescriptor;
import com.garnolor.mdm.shared.to.data.DataFieldTO;
import com.garnolor.rdm.templates.server.types.IExpressionTypeResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TemplateExpressionCompilerProvider {
	
	private final IExpressionTypeResolver typeResolver;

	public TemplateExpressionCompilerProvider(IExpressionTypeResolver typeResolver) {
		this.typeResolver = typeResolver;
	}
	
	/**
	 * A new source provider, and so a new compiler, is built on each call; nothing is cached
	 * between descriptors.
	 */
	public IGeneralExpressionCompiler getCompiler(IDataEntityDescriptor<String> entityDescriptor) {
		IObjectSourceProvider osp = new TemplateObjectSourceProvider(entityDescriptor, typeResolver);
		return GeneralExpressionCompiler.createCompiler(osp);
	}

	/**
	 * Exposes exactly one source, and no source is reachable by name.
	 */
	private static class TemplateObjectSourceProvider implements IObjectSourceProvider {

		private final IObjectSource defaultSource;

		TemplateObjectSourceProvider(IDataEntityDescriptor<String> descriptor, IExpressionTypeResolver typeResolver) {
			this.defaultSource = new TemplateEntitySource(descriptor, typeResolver);
		}

		@Override
		public IObjectSource getDefaultSource() {
			return defaultSource;
		}

		@Override
		public IObjectSource getSource(String aName) {
			// Named lookups always return null, so expressions can only address the default
			// source.
			return null;
		}

		@Override
		public int getSourceOrder(String aName) {
			return 0;
		}

		@Override
		public IObjectSource[] getSources() {
			return new IObjectSource[] { defaultSource };
		}

	}

	/**
	 * Describes the entity's record format only; the field objects built here carry null values
	 * and are used only for their names and types.
	 */
	private static class TemplateEntitySource implements IObjectSource {

		private final IObjectFormat format;

		TemplateEntitySource(IDataEntityDescriptor<String> entityDescriptor, IExpressionTypeResolver typeResolver) {
			List<DataFieldTO> fieldList = new ArrayList<>();
			Collection<IDataFieldDescriptor<String>> fields = entityDescriptor.getFields();
			// Either field collection may be null, and it is then skipped rather than failing.
			if (fields != null) {
				for (IDataFieldDescriptor<String> fd : fields) {
					fieldList.add(new DataFieldTO(fd.getName(), fd.getType(), null, null));
				}
			}
			// System fields are appended after the regular ones, so they come last in the column
			// order; a system field sharing a regular field's name appears twice in the format.
			Collection<IDataFieldDescriptor<String>> sysFields = entityDescriptor.getSystemFields();
			if (sysFields != null) {
				for (IDataFieldDescriptor<String> fd : sysFields) {
					fieldList.add(new DataFieldTO(fd.getName(), fd.getType(), null, null));
				}
			}
			format = new TemplateExpressionRecordFormat(fieldList, typeResolver);
		}

		@Override
		public IObjectFormat getRecordFormat() {
			return format;
		}

		@Override
		public String getSourceIdentificationName() {
			return null;
		}

		@Override
		public boolean isInput() {
			return false;
		}

	}
	
}
