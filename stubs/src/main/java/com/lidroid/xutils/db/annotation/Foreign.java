// Stands in for xUtils 2 (com.lidroid.xutils.db.annotation.Foreign).
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A reference to another entity. DbUtils stores, in column, the value of the referenced entity's
 * column named foreign (so SQL joins can use it); it does not load the reference back.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Foreign {
	String column();

	String foreign();
}
