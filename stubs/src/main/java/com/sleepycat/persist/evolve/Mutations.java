// Stand-in for the embedded store's set of mutations, applied to the stored records when a store opens.
package com.sleepycat.persist.evolve;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Mutations {
	public void addConverter(Converter converter) {
		converters.add(converter);
	}

	public void addDeleter(Deleter deleter) {
		deleters.add(deleter);
	}

	public void addRenamer(Renamer renamer) {
		renamers.add(renamer);
	}

	/**
	 * For the store: mutates the stored fields of one object of the class and version, and answers
	 * its class name now, or null if the class is deleted.
	 */
	public String evolve(String className, int classVersion, Map<String, Object> fields) {
		if (find(deleters, className, classVersion, null) != null) {
			return null;
		}
		for (Iterator<Map.Entry<String, Object>> i = fields.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, Object> field = i.next();
			Converter converter = find(converters, className, classVersion, field.getKey());
			if (find(deleters, className, classVersion, field.getKey()) != null) {
				i.remove();
			} else if (converter != null) {
				field.setValue(converter.convert(field.getValue()));
			}
		}
		Renamer renamer = find(renamers, className, classVersion, null);
		return renamer == null ? className : renamer.newName;
	}

	private static <M extends Mutation> M find(List<M> mutations, String className, int classVersion, String fieldName) {
		for (M mutation : mutations) {
			if (mutation.is(className, classVersion, fieldName)) {
				return mutation;
			}
		}
		return null;
	}

	private final List<Converter> converters = new ArrayList<Converter>();
	private final List<Deleter> deleters = new ArrayList<Deleter>();
	private final List<Renamer> renamers = new ArrayList<Renamer>();
}
