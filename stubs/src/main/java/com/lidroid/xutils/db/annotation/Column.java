// Stands in for xUtils 2 (com.lidroid.xutils.db.annotation.Column).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A persisted field; column defaults to the field name, defaultValue becomes the column's DEFAULT.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String column() default "";

	String defaultValue() default "";
}
