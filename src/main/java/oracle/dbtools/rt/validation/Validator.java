/*
 * Walks each field that Reflections.fields yields for the bean, reads its value and adds a
 * ConstraintViolation for each annotation rule it breaks. A null value is judged only by NotNull,
 * so the other annotations accept null. URI templates are checked by substituting their parameters
 * and parsing what remains as a URI. Content types are checked by parsing them with ContentType
 * and treating its exception as a failure.
 */
package oracle.dbtools.rt.validation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.uri.URIs;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.util.Reflections;
import oracle.dbtools.rt.util.Template;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ValidContentType;
import oracle.dbtools.rt.web.WebException;

/**
 * Checks the fields of a bean, its superclasses' included, against their NotNull, ValidURITemplate
 * and ValidContentType annotations.
 */
@Service
public class Validator {

	/**
	 * A null bean fails with a NullPointerException from getClass(). An array field under
	 * ValidContentType gets one violation per bad element, with the index in the property path.
	 */
	public <T> Iterable<ConstraintViolation<T>> validate(T bean) {
		List<ConstraintViolation<T>> violations = new ArrayList<ConstraintViolation<T>>();
		for (Field f : Reflections.fields(bean.getClass())) {
			Object value = Reflections.value(bean, f);
			String name = f.getName();
			if (value == null) {
				if (f.isAnnotationPresent(NotNull.class)) {
					violations.add(new ConstraintViolation<T>(name, "may not be null"));
				}
				continue;
			}
			if (f.isAnnotationPresent(ValidURITemplate.class) && !isURITemplate(value.toString())) {
				violations.add(new ConstraintViolation<T>(name, "is not a valid URI template: " + value));
			}
			if (f.isAnnotationPresent(ValidContentType.class)) {
				if (value instanceof String[]) {
					String[] values = (String[]) value;
					for (int i = 0; i < values.length; i++) {
						// A null element reaches isContentType and counts as invalid.
						if (!isContentType(values[i])) {
							violations.add(new ConstraintViolation<T>(name + "[" + i + "]", "is not a valid content type: " + values[i]));
						}
					}
				} else if (!isContentType(value.toString())) {
					violations.add(new ConstraintViolation<T>(name, "is not a valid content type: " + value));
				}
			}
		}
		return violations;
	}

	/**
	 * The violations of all beans are joined in iteration order and carry no mark of which bean
	 * they came from; an empty iterable gives an empty list.
	 */
	public <T> Iterable<ConstraintViolation<T>> validate(Iterable<T> beans) {
		List<ConstraintViolation<T>> violations = new ArrayList<ConstraintViolation<T>>();
		for (T bean : beans) {
			for (ConstraintViolation<T> v : validate(bean)) {
				violations.add(v);
			}
		}
		return violations;
	}

	/**
	 * Each brace must enclose a parameter name, and the text around the parameters must form a URI.
	 */
	private static boolean isURITemplate(String template) {
		String rest = template;
		for (String parameter : new Template(template).parameters()) {
			// For "/items/{id}" with parameter id this leaves "/items/x"; any brace still present
			// belongs to no parameter and fails the check below.
			rest = rest.replace("{" + parameter + "}", "x");
		}
		if (rest.indexOf('{') >= 0 || rest.indexOf('}') >= 0) {
			return false;
		}
		try {
			URIs.create(rest);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean isContentType(String text) {
		try {
			return text != null && ContentType.contentType(text) != null;
		} catch (WebException e) {
			return false;
		}
	}
}
