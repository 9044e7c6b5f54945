// Stand-in for the embedded store's transaction: abort undoes its changes, commit keeps them (a child hands them to its parent).
package com.sleepycat.je;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Transaction {
	Transaction(Transaction parent) {
		this.parent = parent;
	}

	/**
	 * Undoes the changes, newest first. A transaction that has already ended is left as it is.
	 */
	public void abort() throws DatabaseException {
		if (valid) {
			valid = false;
			for (int i = undo.size() - 1; i >= 0; i--) {
				undo.get(i).run();
			}
			end(false);
		}
	}

	public void commit() throws DatabaseException {
		if (!valid) {
			throw new IllegalStateException("Transaction has already ended");
		}
		valid = false;
		if (parent != null) {
			// The parent's abort now undoes the child's changes too.
			parent.undo.addAll(undo);
		}
		end(true);
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * For the store: asks to be told (true: committed) when the top-level transaction ends.
	 * Answers true the first time the owner asks.
	 */
	public boolean enlist(Object owner, Consumer<Boolean> end) {
		Transaction top = this;
		while (top.parent != null) {
			top = top.parent;
		}
		return top.ends.putIfAbsent(owner, end) == null;
	}

	/**
	 * For the store: records how to undo one change.
	 */
	public void undo(Runnable change) {
		undo.add(change);
	}

	private void end(boolean committed) {
		for (Consumer<Boolean> end : ends.values()) {
			end.accept(committed);
		}
	}

	private final Map<Object, Consumer<Boolean>> ends = new LinkedHashMap<Object, Consumer<Boolean>>();
	private final Transaction parent;
	private final List<Runnable> undo = new ArrayList<Runnable>();
	private boolean valid = true;
}
