/*
 * Base class for monitored actions. Each instance takes the next id from MonitoringIdGenerator
 * when it is built, and it keeps a display name, an optional call path, its own copy of the
 * arguments and a user name. The path constructor builds the name from the path. The name
 * constructor takes the name as given and leaves the path null.
 */
package com.garnolor.rdm.monitoring.common;

import com.garnolor.rdm.monitoring.events.IRdmMonitoredAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractMonitoredAction implements IRdmMonitoredAction {
	private static final String PATH_PART_FORMAT = "[{0}]";

	private final long id;
	private final String[] path;
	private final String name;
	private final String user;
	final private List<String> args = new ArrayList<>();

	protected AbstractMonitoredAction(String[] path, List<String> args, String user) {
		id = MonitoringIdGenerator.nextId();
		this.path = path;
		name = makeName(path);
		// A null list means there are no arguments. The entries are copied in, so later changes to
		// the caller's list do not reach this action.
		if (args != null) {
			this.args.addAll(args);
		}
		this.user = user;
	}

	protected AbstractMonitoredAction(String name, List<String> args, String user) {
		id = MonitoringIdGenerator.nextId();
		this.path = null;
		this.name = name;
		if (args != null) {
			this.args.addAll(args);
		}
		this.user = user;
	}

	/**
	 * Wraps each element in brackets and joins them without separators, so {"svc", "load"} gives
	 * "[svc][load]". A null or empty path gives a null name.
	 */
	private String makeName(String[] path) {
		if ((path == null) || (path.length == 0)) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			for (String s : path) {
				sb.append(MessageFormat.format(PATH_PART_FORMAT, s));
			}
			return sb.toString();
		}
	}

	@Override
	public final long getId() {
		return id;
	}

	public String[] getPath() {
		return path;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getArgs() {
		// Returns a read-only view of the internal list, so callers cannot add or remove
		// arguments.
		return Collections.unmodifiableList(args);
	}

	public String getUserName() {
		return user;
	}

}
