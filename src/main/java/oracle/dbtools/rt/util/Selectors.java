package oracle.dbtools.rt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods to combine {@link Selector}s.
 * 
 * 
 *
 */
public abstract class Selectors {
  
  // don't allow instances
  private Selectors() {
  }
	
	/**
	 * Combines <code>selectors</code> using a logical and.
	 * 
	 * @param selectors
	 *          - the items to be combined
	 * @return a selection which is true only when all of <code>selectors</code> are true.
	 */
	public static final <E> Selector<E> and(Iterable<Selector<E>> selectors) {
		// An empty set of selectors is always true. Evaluation stops at the first false.
		return new And<E>(selectors);
	}
	
	/**
	 * Combines two selectors using a logical and.
	 * 
	 * @param a
	 *          - the first selector
	 * @param b
	 *          - the second selector
	 * @return a selection which is true only when both <code>selectors</code> are true.
	 */
	public static final <E> Selector<E> and(Selector<E> a, Selector<E> b) {
		// Null arguments are dropped, so and(a, null) behaves like a alone.
		return and(list(a, b));
	}
	
	/**
	 * Returns a selector which is true only the first time it sees an item.
	 * 
	 * @return a selector which filters out repeated items.
	 */
	public static final <E> Selector<E> distinct() {
		// Stateful: every item seen is kept and compared with equals in a linear scan. Use a fresh
		// instance for each pass.
		return new DistinctSelector<E>();
	}

	/**
	 * Comparison operator - checks if two objects are equals. 
	 * 
	 * @param <E>
	 * @param rhs
	 * 
	 * @return a selector which returns true when items are equal.
	 */
	public static final <E> Selector<E> eq(E rhs) {
		return new Eq<E>(rhs);
	}

	/**
	 * Case insensitive comparison operator. 
	 * 
	 * @param rhs
	 * 
	 * @return a selector which returns true when items match using {@link String#equalsIgnoreCase(String)}.
	 */

	public static final Selector<String> equalsIgnoreCase(String rhs) {
		return new EqualsIgnoreCase(rhs);
	}

	/**
	 * Comparison operator - checks if the left hand side is greater than the right hand side.
	 * 
	 * @param <E> - must be {@link Comparable}.
	 * @param rhs
	 * 
	 * @return a selector which returns true when <i>l</i> is greater than <i>rhs</i>
	 */
	public static final <E extends Comparable<E>> Selector<E> gt(E rhs) {
		// Items passed to apply must not be null, because compareTo is called on them.
		return new Gt<E>(rhs);
	}
	
	/**
	 * Comparison operator - checks if the left hand side is less than the right hand side.
	 * 
	 * @param <E>
	 * @param rhs
	 * 
	 * @return a selector which returns true when <i>l</i> is less than <i>rhs</i>
	 */
	public static final <E extends Comparable<E>> Selector<E> lt(E rhs) {
		return new Lt<E>(rhs);	
	}
	
	/**
	 * Inverts the specified selector.
	 * 
	 * @param selector
	 * @return an inverted form of <code>selector</code>.
	 */
	public static final <E> Selector<E> not(Selector<E> selector) {
		// A null selector leaves the argument list empty, and the result is then always true.
		return new Not<E>(list(selector, null));
	}
	
	/**
	 * Combines <code>selectors</code> using a logical or.
	 * 
	 * @param selectors
	 *          - the items to be combined
	 * @return a selection which is true only when <i>any</i> of <code>selectors</code> are true.
	 */
	public static final <E> Selector<E> or(Iterable<Selector<E>> selectors) {
		// An empty set of selectors is always false. Evaluation stops at the first true.
		return new Or<E>(selectors);
	}
	
	/**
	 * Combines two selectors using a logical or.
	 * 
	 * @param a
	 *          - the first selector
	 * @param b
	 *          - the second selector
	 * @return a selection which is true when <i>either</i> selector is true.
	 */
	public static final <E> Selector<E> or(Selector<E> a, Selector<E> b) {
		return or(list(a, b));
	}
	
	/**
	 * Nulls are skipped, so the result holds zero, one or two selectors.
	 */
	private static <E> List<Selector<E>> list(Selector<E> a, Selector<E> b) {
		List<Selector<E>> items = new ArrayList<Selector<E>>();
		
		if (null != a) {
			items.add(a);
		}
		if (null != b) {
			items.add(b);
		}
		return items;
	}
	private static final class And<E> extends LogicalOperator<E> {
		
		/**
		 * @param selectors
		 */
		protected And(Iterable<Selector<E>> selectors) {
			super("&&", selectors);
		}
		
		@Override
		public Boolean apply(E x) {
			
			for (Selector<E> selector : args) {
				if(!selector.apply(x)) {
					return false;
				}
			}
			return true;
		}
	}
	
	private abstract static class ComparisonSelector<E> extends Operator implements Selector<E> {
		
		protected ComparisonSelector(E r, String op) {
			// The right-hand value becomes the sole argument for toString, e.g. gt(5) prints as
			// ">(5)".
			super(op, java.util.Arrays.asList(r));
			this.r = r;
		}
		
		protected final E r;
	}
	
	private static class DistinctSelector<E> implements Selector<E> {
		
		@Override
		public Boolean apply(E x) {
			if (existing.contains(x)) {
				return false;
			} 
			existing.add(x);
			return true;
		}
		
		private final List<E> existing = new ArrayList<E>();
	}
		
	private static final class Eq<E> extends ComparisonSelector<E> {
		
		private Eq(E r) {
			super(r, "==");
		}
		
		@Override
		public Boolean apply(E l) {
			// A null left value equals only a null right value.
			if (l == null) {
				return r == null;
			} 
			return l.equals(r);
		}
	}

	private static final class EqualsIgnoreCase extends ComparisonSelector<String> {
		
		private EqualsIgnoreCase(String r) {
			super(r, "equalsIgnoreCase");
		}
		
		@Override
		public Boolean apply(String l) {
			if (l == null) {
				return r == null;
			} 
			return l.equalsIgnoreCase(r);
		}
	}

	private static final class Gt<E extends Comparable<E>> extends ComparisonSelector<E> {
		
		private Gt(E r) {
			super(r, ">");
		}
		
		@Override
		public Boolean apply(E l) {
			int c = l.compareTo(r);
			return c > 0;
		}
	}

	private abstract static class LogicalOperator<E> extends Operator implements Selector<E> {
		
		protected LogicalOperator(String op, Iterable<Selector<E>> selectors) {
			super(op, selectors);
			
			args = selectors;
		}
		
		protected final Iterable<Selector<E>> args;
	}

	private static final class Lt<E extends Comparable<E>> extends ComparisonSelector<E> {
		
		private Lt(E a) {
			super(a, "<");
		}
		
		@Override
		public Boolean apply(E l) {
			int c = l.compareTo(r);
			return c < 0;
		}
	}
	
	private static final class Not<E> extends LogicalOperator<E> {
		
		/**
		 * @param selectors
		 */
		private Not(List<Selector<E>> selectors) {
			super("!", selectors);
		}
		
		/**
		 * Returns true only when no argument matches. With one argument this is plain negation.
		 */
		@Override
		public Boolean apply(E x) {
			for (Selector<E> selector : args) {
				if(selector.apply(x)) {
					return false;
				}
			}
			return true;
		}
	}
	
	private abstract static class Operator {
		
		protected Operator(String op, Iterable<?> args) {
			this.op = op;
			this.args = args;
		}
		
		@Override
		public String toString() {
			
			// Renders as the operator followed by its comma-joined arguments, e.g. "&&(a,b)".
			StringBuilder builder = new StringBuilder();
			builder.append(op);
			builder.append("(");
			builder.append(Iterables.join(args, ","));
			builder.append(")");
			
			return builder.toString();
		}
		
		protected final String op;
		private final Iterable<?> args;		
	}
	
	private static final class Or<E> extends LogicalOperator<E> {
		
		/**
		 * @param selectors
		 */
		protected Or(Iterable<Selector<E>> selectors) {
			super("||", selectors);
		}
		
		@Override
		public Boolean apply(E x) {
			
			for (Selector<E> selector : args) {
				if(selector.apply(x)) {
					return true;
				}
			}
			return false;
		}
	}
}
