/*
 * Holds how one column maps from source to target: names, types, sizes, alter type and an optional
 * column hint, which the seven-argument constructor leaves null. hasNameAlter is true when a hint
 * exists, or when the source name is non-null and differs from the target name ignoring case. For
 * example, "Name" to "NAME" gives false, "Name" to "Title" gives true, and a null source name with
 * no hint gives false. The alterer uses this check to choose which column mappings it reports for
 * permissions.
 */
package com.garnolor.rdm.model.alterer;

import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;

public class ColumnAlteringInfo<T> {

	private final String sourceName;
	private final String targetName;
	private final T sourceType;
	private final T targetType;
	private final Integer sourceSize;
	private final Integer targetSize;
	private final AlterType alterType;

	private final AlterHintsModel.ColumnHintModel hintModel;

	public ColumnAlteringInfo(String sourceName, T sourceType, Integer sourceSize, String targetColumnName,
			T targetType, Integer targetSize, AlterType convertType) {
		this(sourceName, sourceType, sourceSize, targetColumnName, targetType, targetSize, convertType, null);
	}

	public ColumnAlteringInfo(String sourceName, T sourceType, Integer sourceSize, String targetColumnName,
			T targetType, Integer targetSize, AlterType convertType, AlterHintsModel.ColumnHintModel hint) {
		this.sourceName = sourceName;
		this.targetName = targetColumnName;
		this.sourceType = sourceType;
		this.sourceSize = sourceSize;

		this.targetType = targetType;
		this.targetSize = targetSize;

		this.alterType = convertType;
		hintModel = hint;
	}

	public String getSourceColumnName() {
		return sourceName;
	}

	public T getSourceColumnType() {
		return sourceType;
	}

	public String getTargetColumnName() {
		return targetName;
	}

	public T getTargetColumnType() {
		return targetType;
	}

	public AlterType getAlterType() {
		return alterType;
	}

	public AlterHintsModel.ColumnHintModel getHintModel() {
		return hintModel;
	}

	public Integer getSourceColumnTypeSize() {
		return sourceSize;
	}

	public Integer getTargetColumnTypeSize() {
		return targetSize;
	}

	public boolean hasNameAlter() {
		return hintModel != null
				|| ((sourceName != null) && !sourceName.equalsIgnoreCase(targetName));
	}

}
