package com.garnolor.rdm.model.alterer.hints;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.rdm.model.alterer.AlterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Alteration hints of a target model: which source entity becomes which target entity and which
 * source column fills which target column. Names are compared ignoring case.
 */
public class AlterHintsModel {

	private final List<EntityHintModel> entityHints = new ArrayList<>();

	/**
	 * @throws IllegalArgumentException when a name is missing, or the source or the target is
	 *             already in another hint
	 */
	public EntityHintModel addEntityHint(String sourceName, String targetName) {
		if (isBlank(sourceName) || isBlank(targetName)) {
			throw new IllegalArgumentException(
					"Alter hint '" + sourceName + "' -> '" + targetName + "' must name both source and target entity");
		}
		if (getEntityHintForSource(sourceName) != null) {
			throw new IllegalArgumentException("Source entity '" + sourceName + "' has more than one alter hint");
		}
		if (getEntityHintForTarget(targetName) != null) {
			throw new IllegalArgumentException("Target entity '" + targetName + "' has more than one alter hint");
		}
		EntityHintModel hint = new EntityHintModel(sourceName, targetName);
		entityHints.add(hint);
		return hint;
	}

	public Collection<EntityHintModel> getEntityHints() {
		return entityHints;
	}

	public EntityHintModel getEntityHintForSource(String sourceName) {
		for (EntityHintModel h : entityHints) {
			if (AlterUtils.compareNames(h.getSourceName(), sourceName)) {
				return h;
			}
		}
		return null;
	}

	public EntityHintModel getEntityHintForTarget(String targetName) {
		for (EntityHintModel h : entityHints) {
			if (AlterUtils.compareNames(h.getTargetName(), targetName)) {
				return h;
			}
		}
		return null;
	}

	/**
	 * Checks the hints against the target model: every target entity must exist and every
	 * hinted target column must be one of its columns or foreign key columns.
	 *
	 * @param entityColumns entity name to its column names
	 * @param fkColumns child entity name to its foreign key column names
	 * @throws IllegalArgumentException listing every problem found
	 */
	public void validateToTarget(MultiHashMap<String, String> entityColumns, MultiHashMap<String, String> fkColumns) {
		List<String> problems = new ArrayList<>();
		for (EntityHintModel h : entityHints) {
			String entity = findName(entityColumns.keySet(), h.getTargetName());
			if (entity == null) {
				problems.add("target entity '" + h.getTargetName() + "' does not exist");
				continue;
			}
			for (ColumnHintModel c : h.getColumnHints()) {
				checkColumn(entityColumns, fkColumns, entity, c.getTargetName(), "target", problems);
			}
		}
		throwProblems(problems);
	}

	/**
	 * Checks the hints against the source model: every source entity must exist and every source
	 * column a hint reads data or permissions from must be one of its columns or foreign key
	 * columns.
	 *
	 * @throws IllegalArgumentException listing every problem found
	 */
	public void validateToSource(MultiHashMap<String, String> entityColumns, MultiHashMap<String, String> fkColumns) {
		List<String> problems = new ArrayList<>();
		for (EntityHintModel h : entityHints) {
			String entity = findName(entityColumns.keySet(), h.getSourceName());
			if (entity == null) {
				problems.add("source entity '" + h.getSourceName() + "' does not exist");
				continue;
			}
			for (ColumnHintModel c : h.getColumnHints()) {
				checkColumn(entityColumns, fkColumns, entity, c.getExpression(), "source", problems);
				if (!AlterUtils.compareNames(c.getExpression(), c.getPermissionsSourceColumn())) {
					checkColumn(entityColumns, fkColumns, entity, c.getPermissionsSourceColumn(), "source", problems);
				}
			}
		}
		throwProblems(problems);
	}

	private static void checkColumn(MultiHashMap<String, String> entityColumns, MultiHashMap<String, String> fkColumns,
			String entity, String column, String side, List<String> problems) {
		List<String> names = new ArrayList<>(entityColumns.get(entity));
		String fkEntity = findName(fkColumns.keySet(), entity);
		if (fkEntity != null) {
			names.addAll(fkColumns.get(fkEntity));
		}
		if (findName(names, column) == null) {
			problems.add(side + " column '" + entity + "." + column + "' does not exist");
		}
	}

	private static String findName(Collection<String> names, String name) {
		for (String n : names) {
			if (AlterUtils.compareNames(n, name)) {
				return n;
			}
		}
		return null;
	}

	private static void throwProblems(List<String> problems) {
		if (!problems.isEmpty()) {
			throw new IllegalArgumentException("Invalid alter hints: " + String.join(", ", problems));
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Pairs a source entity with a target entity. The id is the key both sides are matched by.
	 */
	public static class EntityHintModel {
		private final String sourceName;
		private final String targetName;
		private final List<ColumnHintModel> columnHints = new ArrayList<>();

		EntityHintModel(String sourceName, String targetName) {
			this.sourceName = sourceName;
			this.targetName = targetName;
		}

		/**
		 * @return a key no entity name can be ("source->target")
		 */
		public String getId() {
			return sourceName + "->" + targetName;
		}

		public String getSourceName() {
			return sourceName;
		}

		public String getTargetName() {
			return targetName;
		}

		public boolean hasSameEntityNames() {
			return AlterUtils.compareNames(sourceName, targetName);
		}

		public Iterable<ColumnHintModel> getColumnHints() {
			return columnHints;
		}

		/**
		 * @return the hint that fills the target column, or null
		 */
		public ColumnHintModel getColumnHintForTarget(String targetColumn) {
			for (ColumnHintModel c : columnHints) {
				if (AlterUtils.compareNames(c.getTargetName(), targetColumn)) {
					return c;
				}
			}
			return null;
		}

		/**
		 * @param permissionsSourceColumn null to take the permissions of the source column
		 * @throws IllegalArgumentException when a column name is missing or the target column is
		 *             already hinted
		 */
		public ColumnHintModel addColumnHint(String sourceColumn, String targetColumn, String permissionsSourceColumn) {
			if (isBlank(sourceColumn) || isBlank(targetColumn)) {
				throw new IllegalArgumentException("Column alter hint of entity '" + targetName
						+ "' must name both source and target column");
			}
			if (getColumnHintForTarget(targetColumn) != null) {
				throw new IllegalArgumentException(
						"Column '" + targetName + "." + targetColumn + "' has more than one alter hint");
			}
			ColumnHintModel hint = new ColumnHintModel(sourceColumn, targetColumn,
					permissionsSourceColumn == null ? sourceColumn : permissionsSourceColumn);
			columnHints.add(hint);
			return hint;
		}
	}

	/**
	 * Target column filled from a source column (the expression); permissions are taken from
	 * permissionsSourceColumn.
	 */
	public static class ColumnHintModel {
		private final String expression;
		private final String targetName;
		private final String permissionsSourceColumn;

		ColumnHintModel(String expression, String targetName, String permissionsSourceColumn) {
			this.expression = expression;
			this.targetName = targetName;
			this.permissionsSourceColumn = permissionsSourceColumn;
		}

		/**
		 * @return name of the source column the target column is filled from
		 */
		public String getExpression() {
			return expression;
		}

		public String getTargetName() {
			return targetName;
		}

		public String getPermissionsSourceColumn() {
			return permissionsSourceColumn;
		}
	}
}
