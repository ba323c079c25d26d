package emi.xdsml.analysis.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells static analysis which warnings to leave out on the annotated element, and why.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {

	/**
	 * @return the names of the warnings to leave out
	 */
	String[] value() default {};

	/**
	 * @return the reason why the warnings are left out
	 */
	String justification() default "";
}
